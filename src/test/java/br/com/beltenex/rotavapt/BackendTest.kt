/*
 * These tests cover driver and passenger login, sign-up and face enrolment or validation, each
 * against a MockWebServer under Robolectric. Every test opens a screen through abrir, which
 * replaces the server, queues the canned answers and points rotavapt.api at it. The test then
 * types and clicks with the Apoio helpers. esperar waits until the OkHttp callback has reached the
 * main thread. The checks cover the next screen and its extras, the saved session, the last toast,
 * and the exact query and form body the server received. Loops log out between rounds so that each
 * round starts without a session.
 */
package br.com.beltenex.rotavapt

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.widget.Button
import com.google.mlkit.vision.face.Face
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackendTest {

    /**
     * This holds the server of the latest abrir. parar shuts it down after each test.
     */
    private var backend: MockWebServer? = null
    /**
     * The tests expect this CPF to pass validation, while the same number ending in 6 is rejected
     * as "CPF inválido".
     */
    private val cpf = "11144477735"
    private val senha = "Abc@1234"

    @After
    fun parar() { backend?.shutdown() }

    /**
     * Any earlier server is shut down first, so a second abrir in one test starts with a fresh
     * queue and a requestCount of zero. setup() takes the activity through create, start and
     * resume.
     */
    private fun <T : Activity> abrir(classe: Class<T>, vararg respostas: String, status: Int = 200, modo: String = ""): T {
        backend?.shutdown()
        backend = servidor(*respostas, status = status)
        return Robolectric.buildActivity(classe, Intent(app, classe).putExtra("modo", modo)).setup().get()
    }

    private fun <T : Activity> T.entrar(usuario: String = cpf): T = apply {
        preencher(R.id.editUsuario, usuario); preencher(R.id.editSenha, senha); clicar(R.id.btnEntrar)
    }

    @Test
    fun loginDoMotoristaAbreAFaceNoModoDoCadastro() {
        for ((temFace, modo) in listOf(true to "validar", false to "cadastrar")) {
            val tela = abrir(LoginActivity::class.java, """{"sucesso":true,"token":"t","motorista":
                {"id":7,"nome":"João","cpf":"$cpf","usuario":"joao","tem_face":$temFace}}""").entrar("111.444.777-35")
            // The answer comes back on OkHttp's thread, so the test polls until the screen
            // finishes itself.
            esperar { tela.isFinishing }
            val proxima = shadowOf(app).nextStartedActivity
            assertEquals(FaceCaptureActivity::class.java.name, proxima.component!!.className)
            assertEquals(modo, proxima.getStringExtra("modo"))
            assertEquals(7, SessionManager(app).id)
            val pedido = backend!!.takeRequest()
            assertEquals("login", pedido.requestUrl!!.queryParameter("acao"))
            // The body is form-encoded, so the "@" in the password is sent as %40.
            assertEquals("usuario=$cpf&senha=Abc%401234", pedido.body.readUtf8())
            SessionManager(app).logout()
        }
    }

    @Test
    fun loginRecusadoMostraOErroDoServidor() {
        val tela = abrir(LoginActivity::class.java, """{"sucesso":false,"erro":"Senha incorreta"}""").entrar()
        // The test waits for Entrar to be enabled again, which is when the refusal has been
        // handled.
        esperar { tela.findViewById<Button>(R.id.btnEntrar).isEnabled }
        assertEquals("Senha incorreta", ultimoToast())
        assertFalse(tela.isFinishing)
        assertFalse(SessionManager(app).estaLogado())
    }

    /**
     * Defaults make a valid form. trocas are applied after them and overwrite those fields. editDn
     * is filled only where the layout has that field.
     */
    private fun <T : Activity> T.preencherCadastro(vararg trocas: Pair<Int, String>): T = apply {
        val campos = mutableMapOf(R.id.editNome to "joão  DA silva", R.id.editCpf to cpf, R.id.editSenha to senha,
            R.id.editSenha2 to senha)
        // The digits 01021990 are sent as dn=01%2F02%2F1990, that is 01/02/1990, so the date mask
        // inserts the slashes.
        if (findViewById<android.view.View>(R.id.editDn) != null) campos[R.id.editDn] = "01021990"
        campos.putAll(trocas)
        campos.forEach { (id, texto) -> preencher(id, texto) }
        clicar(R.id.btnCadastrar)
    }

    @Test
    fun cadastroDoMotoristaSalvaASessaoEAbreAFace() {
        val tela = abrir(CadastroActivity::class.java, """{"sucesso":true,"motorista_id":9,"token":"t"}""")
            .preencherCadastro()
        esperar { tela.isFinishing }
        val proxima = shadowOf(app).nextStartedActivity
        assertEquals(FaceCaptureActivity::class.java.name, proxima.component!!.className)
        assertEquals("cadastrar", proxima.getStringExtra("modo"))
        // The name "joão  DA silva" is saved as "João da Silva". The double space collapses, each
        // word is capitalized, and "da" is lowercased.
        assertEquals(listOf(9, "João da Silva"), SessionManager(app).let { listOf(it.id, it.nome) })
        val form = backend!!.takeRequest().body.readUtf8()
        // Empty optional fields are still sent as empty parameters, and usuario is the CPF itself.
        assertTrue(form, form.contains("cpf=$cpf&dn=01%2F02%2F1990&whatsapp=&email=&chave_pix=&usuario=$cpf"))
    }

    @Test
    fun passageiroEntraNoMapaECadastroFechaOFormulario() {
        val login = abrir(LoginPassageiroActivity::class.java,
            """{"sucesso":true,"passageiro":{"id":3,"nome":"Ana"}}""").entrar()
        esperar { login.isFinishing }
        assertEquals(MapaActivity::class.java.name, proximaTela())
        assertEquals(3, PassageiroSessionManager(app).getId())
        // The passenger session keeps the typed CPF as the user name.
        assertEquals(cpf, PassageiroSessionManager(app).getUsuario())

        val cadastro = abrir(CadastroPassageiroActivity::class.java, """{"sucesso":true}""").preencherCadastro()
        esperar { cadastro.isFinishing }
        assertEquals("cadastrar_passageiro", backend!!.takeRequest().requestUrl!!.queryParameter("acao"))
    }

    @Test
    fun formularioInvalidoNaoEnviaNada() {
        val fraca = "abcdefgh"
        // Each case changes one field of an otherwise valid form and expects the toast that names
        // the problem.
        val casos = listOf(
            Triple(CadastroActivity::class.java, listOf(R.id.editDn to ""), "Preencha todos os campos obrigatórios"),
            Triple(CadastroActivity::class.java, listOf(R.id.editCpf to "11144477736"), "CPF inválido"),
            Triple(CadastroActivity::class.java, listOf(R.id.editDn to "0102"), "Data deve estar no formato DD/MM/AAAA"),
            Triple(CadastroPassageiroActivity::class.java, listOf(R.id.editNome to "jo"), "Nome muito curto"),
            Triple(CadastroPassageiroActivity::class.java, listOf(R.id.editWhats to "65999"), "WhatsApp incompleto"),
            Triple(CadastroPassageiroActivity::class.java, listOf(R.id.editSenha2 to "Abc@12345"), "As senhas não conferem"),
            Triple(CadastroPassageiroActivity::class.java, listOf(R.id.editSenha to fraca, R.id.editSenha2 to fraca),
                Mascaras.mensagemSenhaInvalida()))
        // Each abrir replaces the server, so the request counts are summed round by round.
        var enviados = 0
        for ((classe, trocas, aviso) in casos) {
            abrir(classe, "{}").preencherCadastro(*trocas.toTypedArray())
            assertEquals(aviso, ultimoToast())
            enviados += backend!!.requestCount
        }
        // Ten digits are one short of a CPF.
        abrir(LoginActivity::class.java, "{}").entrar("1114447773")
        assertEquals("CPF incompleto", ultimoToast())
        enviados += backend!!.requestCount
        abrir(LoginPassageiroActivity::class.java, "{}").entrar("")
        assertEquals("Preencha CPF e senha", ultimoToast())
        // Running the looper gives any late call a chance to reach the server before the final
        // check.
        rodarLooper(100)
        assertEquals(0, enviados + backend!!.requestCount)
    }

    /**
     * The driver login is saved first because the body is expected to carry id=7. The descriptor
     * comes from a face with a box and no landmarks. salvarFace or validarFace is called directly,
     * so no camera is involved.
     */
    private fun enviarFace(modo: String, resposta: String, status: Int = 200): FaceCaptureActivity {
        SessionManager(app).salvarLogin(7, "João", cpf, "joao", "t")
        val tela = abrir(FaceCaptureActivity::class.java, resposta, status = status, modo = modo)
        val descriptor = tela.gerarDescriptor(Face(Rect(100, 120, 260, 320), 0.9f, 0.9f, emptyList()))
        if (modo == "cadastrar") tela.salvarFace(descriptor) else tela.validarFace(descriptor)
        return tela
    }

    @Test
    fun faceSalvaOuReconhecidaAbreAHome() {
        for ((modo, acao, resposta) in listOf(Triple("cadastrar", "salvar_face", "{}"),
                                                Triple("validar", "validar_face", """{"match":true}"""))) {
            val tela = enviarFace(modo, resposta)
            esperar { tela.isFinishing }
            assertTrue(SessionManager(app).faceValidada())
            assertEquals(DriverHomeActivity::class.java.name, proximaTela())
            val pedido = backend!!.takeRequest()
            assertEquals(acao, pedido.requestUrl!!.queryParameter("acao"))
            // The descriptor is sent as a URL-encoded JSON array. "[0,0,0," becomes
            // %5B0%2C0%2C0%2C.
            assertTrue(pedido.body.readUtf8().startsWith("id=7&descriptor=%5B0%2C0%2C0%2C"))
        }
    }

    @Test
    fun faceRecusadaVoltaAoInicio() {
        // Validation is refused by match:false with status 200. Enrolment fails on a 404 whatever
        // the body says.
        for ((modo, status, aviso) in listOf(Triple("validar", 200, "❌ Rosto não confere com o cadastro."),
                                             Triple("cadastrar", 404, "❌ Erro ao cadastrar. Tente novamente."))) {
            val tela = enviarFace(modo, """{"match":false}""", status)
            esperar { ultimoToast() == aviso }
            // After a refusal the instruction is reset and the face stays unvalidated.
            assertEquals("Posicione seu rosto no oval", tela.texto(R.id.txtInstrucao))
            assertFalse(tela.isFinishing)
            assertFalse(SessionManager(app).faceValidada())
        }
    }
}
