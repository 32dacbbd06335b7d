/*
 * Runs the CPF-and-password sign-in screen and decides where the driver goes next. On start it
 * checks SessionManager: an existing session skips the form and goes straight to the home screen
 * or to face validation. Otherwise the form posts the credentials to the login action over OkHttp.
 * The callback arrives off the main thread, so results go through runOnUiThread before any view is
 * touched. A successful reply is saved into the session and always leads to FaceCaptureActivity,
 * in validar or cadastrar mode depending on the tem_face flag.
 */
package br.com.beltenex.rotavapt

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {

    private val client = OkHttpClient()
    private val API = System.getProperty("rotavapt.api", "https://app.example/rota/api.php")

    private lateinit var editUsuario: EditText
    private lateinit var editSenha: EditText
    private lateinit var btnEntrar: Button
    private lateinit var txtCadastrar: TextView
    private lateinit var progress: ProgressBar
    private lateinit var sessao: SessionManager
    /**
     * Toggled by the eye button, and tracks which inputType editSenha currently has.
     */
    private var senhaVisivel = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sessao = SessionManager(this)

        if (sessao.estaLogado()) {
            if (sessao.faceValidada()) {
                startActivity(Intent(this, DriverHomeActivity::class.java))
            } else {
                startActivity(Intent(this, FaceCaptureActivity::class.java)
                    .putExtra("modo", "validar"))
            }
            // The return stops onCreate before setContentView, so no layout or listeners are set
            // up on an activity that is already finishing.
            finish(); return
        }

        setContentView(R.layout.activity_login)
        editUsuario = findViewById(R.id.editUsuario)
        editSenha   = findViewById(R.id.editSenha)
        btnEntrar   = findViewById(R.id.btnEntrar)
        txtCadastrar= findViewById(R.id.txtCadastrar)
        progress    = findViewById(R.id.progressLogin)
        Mascaras.aplicarMascaraCpf(editUsuario)
        btnEntrar.setOnClickListener { fazerLogin() }
        // botao mostrar/esconder senha
        findViewById<TextView>(R.id.btnOlhoSenha).setOnClickListener {
            senhaVisivel = !senhaVisivel
            if (senhaVisivel) {
                editSenha.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                (it as TextView).text = "🙈"
            } else {
                editSenha.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                (it as TextView).text = "👁"
            }
            // Changing inputType can move the cursor, so this puts it back after the last
            // character.
            editSenha.setSelection(editSenha.text.length)
        }

        txtCadastrar.setOnClickListener {
            startActivity(Intent(this, CadastroActivity::class.java))
        }
    }

    private fun fazerLogin() {
        val usuario = Mascaras.cpfDigitos(editUsuario)
        val senha   = editSenha.text.toString()
        if (usuario.isEmpty() || senha.isEmpty()) {
            Toast.makeText(this, "Preencha CPF e senha", Toast.LENGTH_SHORT).show(); return
        }
        // Length is checked on the value returned by cpfDigitos, not on the masked text, and
        // exactly 11 characters are required.
        if (usuario.length != 11) {
            Toast.makeText(this, "CPF incompleto", Toast.LENGTH_SHORT).show()
            editUsuario.requestFocus(); return
        }
        // Disabling the button while the request is in flight stops repeated taps from sending
        // duplicate logins. Both callbacks enable it again.
        btnEntrar.isEnabled = false
        progress.visibility = View.VISIBLE

        val body = FormBody.Builder().add("usuario", usuario).add("senha", senha).build()
        val req  = Request.Builder().url("$API?acao=login").post(body).build()

        client.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    btnEntrar.isEnabled = true; progress.visibility = View.GONE
                    Toast.makeText(this@LoginActivity, "Erro de conexão", Toast.LENGTH_LONG).show()
                }
            }
            override fun onResponse(call: Call, response: Response) {
                // The body is read inside use, on the network thread, so the response is closed
                // before the UI work runs. A null body becomes an empty string, which JSONObject
                // rejects, and the catch turns that into an error toast.
                response.use { resp ->
                    val raw = resp.body?.string() ?: ""
                    runOnUiThread {
                        btnEntrar.isEnabled = true; progress.visibility = View.GONE
                        try {
                            val json = JSONObject(raw)
                            if (json.optBoolean("sucesso")) {
                                val m = json.getJSONObject("motorista")
                                sessao.salvarLogin(
                                    m.getInt("id"),
                                    m.getString("nome"),
                                    m.getString("cpf"),
                                    m.getString("usuario"),
                                    json.optString("token","")
                                )
                                // Verifica se já tem face cadastrada
                                val temFace = json.optBoolean("tem_face",
                                    m.optBoolean("tem_face", false))
                                // temFace takes the top-level tem_face when present, otherwise the
                                // motorista field, and false when both are absent.
                                if (temFace) {
                                    // face ja cadastrada; vai para validacao de camera
                                    startActivity(Intent(this@LoginActivity, FaceCaptureActivity::class.java)
                                        .putExtra("modo", "validar"))
                                } else {
                                    // vai para cadastrar face primeiro
                                    startActivity(Intent(this@LoginActivity, FaceCaptureActivity::class.java)
                                        .putExtra("modo", "cadastrar"))
                                }
                                // Finishing removes the login screen, so going back from the face
                                // step does not return here.
                                finish()
                            } else {
                                // When sucesso is false or absent, the server's erro text is
                                // shown, or "Erro" if there is none, and the form stays open for
                                // another try.
                                Toast.makeText(this@LoginActivity,
                                    json.optString("erro", "Erro"), Toast.LENGTH_LONG).show()
                            }
                        } catch (e: Exception) {
                            Toast.makeText(this@LoginActivity, "Erro: ${e.message}", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        })
    }
}
