/*
 * Tests the address search on MapaActivity against a MockWebServer whose address is handed over
 * through the "rotavapt.busca" property. Each test saves a passenger login, opens the screen, and
 * types into editBusca. It then waits for the rows in cardSugestoes, a toast, or the chosen route
 * point, and counts the requests the server received.
 */
package br.com.beltenex.rotavapt

import android.view.View
import android.widget.TextView
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MapaActivityTest {

    /**
     * Nullable because it is set only in abrir, and parar must not fail if no server was started.
     */
    private var busca: MockWebServer? = null
    /**
     * Two results with lat and lon given as strings. The expected rows and the chosen PontoRota
     * are built from these values.
     */
    private val resultados = """[
        {"lat":"-15.5989","lon":"-56.0967","display_name":"Praça Alencastro, Cuiabá, Brasil"},
        {"lat":"-15.6036","lon":"-56.1207","display_name":"Arena Pantanal, Cuiabá, Brasil"}]"""

    @After
    fun parar() { busca?.shutdown() }

    /**
     * The responses are queued in order. In semResultadoOuFalhaAvisaOUsuario the first search gets
     * "[]" and the second gets "erro".
     */
    private fun abrir(vararg respostas: String, status: Int = 200): MapaActivity {
        busca = servidor(*respostas, propriedade = "rotavapt.busca", status = status)
        PassageiroSessionManager(app).salvarLogin(3, "Ana", "52998224725", "ana", "t")
        return Robolectric.buildActivity(MapaActivity::class.java).setup().get()
    }

    /**
     * Runs the looper after typing, so a search the text starts can fire before the test checks
     * for rows or requests.
     */
    private fun MapaActivity.digitar(termo: String) {
        preencher(R.id.editBusca, termo)
        rodarLooper(600)
    }

    /**
     * Casts every child of the card to TextView, so a row of any other view type fails the cast.
     */
    private fun MapaActivity.linhas() = cardSugestoes!!.let { c -> (0 until c.childCount).map { c.getChildAt(it) as TextView } }

    @Test
    fun digitarUmTermoListaOsEnderecos() {
        val tela = abrir(resultados)
        tela.digitar("Brasil")
        esperar { tela.cardSugestoes!!.childCount > 0 }
        assertEquals(View.VISIBLE, tela.cardSugestoes!!.visibility)
        assertEquals(listOf("📍 Praça Alencastro, Cuiabá, Brasil", "📍 Arena Pantanal, Cuiabá, Brasil"),
            tela.linhas().map { it.text.toString() })
        // Takes the first recorded request. For "Brasil" it must carry q=Brasil, format=json and
        // limit=5.
        val url = busca!!.takeRequest().requestUrl!!
        assertEquals(listOf("Brasil", "json", "5"), listOf("q", "format", "limit").map { url.queryParameter(it) })
    }

    @Test
    fun escolherUmaLinhaTrocaODestino() {
        val tela = abrir(resultados)
        tela.digitar("Cuiabá")
        esperar { tela.cardSugestoes!!.childCount == 2 }
        // Clicking row 0 and then row 1 must leave exactly one DESTINO point, the second one.
        // Choosing a row replaces the destination instead of adding a point.
        tela.linhas()[0].performClick()
        tela.linhas()[1].performClick()
        // Gives any search started by writing the address into the field time to fire, so the
        // count of 1 below means none was made.
        rodarLooper(600)
        assertEquals(listOf(MapaActivity.PontoRota(MapaActivity.TipoPonto.DESTINO, -15.6036, -56.1207,
            "Arena Pantanal, Cuiabá, Brasil")), tela.pontosRota)
        assertEquals("Arena Pantanal, Cuiabá, Brasil", tela.texto(R.id.editBusca))
        assertEquals(View.GONE, tela.cardSugestoes!!.visibility)
        // Putting the address in the field starts no new search.
        assertEquals(1, busca!!.requestCount)
    }

    @Test
    fun termoCurtoNaoBuscaEEscondeASugestao() {
        val tela = abrir(resultados)
        // Forced visible first, so the GONE check proves that the short term hides the card.
        tela.cardSugestoes!!.visibility = View.VISIBLE
        // The padded term has two non-space characters. It must hide the card and send no request.
        tela.digitar("  ab ")
        assertEquals(View.GONE, tela.cardSugestoes!!.visibility)
        assertEquals(0, busca!!.requestCount)
    }

    @Test
    fun semResultadoOuFalhaAvisaOUsuario() {
        // An empty list must give "Nenhum endereço encontrado". The unparsable body must give a
        // toast starting with "Erro: ". After shutdown the server refuses the third search, which
        // must give "Erro de conexão".
        val tela = abrir("[]", "erro")
        tela.digitar("Lisboa")
        esperar { ultimoToast() == "Nenhum endereço encontrado" }
        tela.digitar("Porto")
        esperar { ultimoToast()?.startsWith("Erro: ") == true }
        busca!!.shutdown()
        tela.digitar("Recife")
        esperar { ultimoToast() == "Erro de conexão" }
        assertEquals(View.GONE, tela.cardSugestoes!!.visibility)
    }

    @Test
    fun sairEncerraASessaoDoPassageiro() {
        val tela = abrir()
        // Logout must clear the passenger session, open LoginPassageiroActivity and finish the map
        // screen.
        tela.clicar(R.id.btnLogout)
        assertFalse(PassageiroSessionManager(app).estaLogado())
        assertEquals(LoginPassageiroActivity::class.java.name, proximaTela())
        assertTrue(tela.isFinishing)
    }
}
