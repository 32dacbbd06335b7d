/*
 * Checks the app's input rules and stored state. These are the Mascaras masks and validators, the
 * expiry of the driver session, the positive-id rule for passenger sessions, LocaisSalvos lookups
 * by nickname, and the SharedData new-ride flag. Some tests write straight into the
 * SharedPreferences files "rota_vapt_session" and "rota_vapt_locais" to fake an old login time or
 * a broken entry.
 */
package br.com.beltenex.rotavapt

import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RegrasTest {

    /**
     * Uses one EditText for every pair, so each case is also reformatted from the previous text.
     * The cursor must end up at the end of the masked text.
     */
    private fun mascara(aplicar: (EditText) -> Unit, vararg digitadoEEsperado: Pair<String, String>) {
        val campo = EditText(app).also(aplicar)
        for ((digitado, esperado) in digitadoEEsperado) {
            campo.setText(digitado)
            assertEquals(esperado, campo.text.toString())
            assertEquals(esperado.length, campo.selectionStart)
        }
    }

    @Test
    fun mascarasFormatamAoDigitar() {
        // Twelve digits are cut to eleven, so "123456789019" becomes "123.456.789-01". Letters are
        // dropped, so "a1b2" becomes "12".
        mascara(Mascaras::aplicarMascaraCpf, "123456789019" to "123.456.789-01", "12345" to "123.45", "a1b2" to "12")
        // Partial input is masked as far as it goes. Ten digits give "(11) 98765-432", one digit
        // gives "(1", and empty input stays empty.
        mascara(Mascaras::aplicarMascaraWhats, "11987654321" to "(11) 98765-4321", "1198765432" to "(11) 98765-432",
            "119" to "(11) 9", "1" to "(1", "" to "")
        // Nine digits are cut to eight, so "251220241" becomes "25/12/2024".
        mascara(Mascaras::aplicarMascaraData, "251220241" to "25/12/2024", "2512" to "25/12", "2" to "2")
    }

    @Test
    fun nomeCpfESenha() {
        // Trims, collapses inner spaces and capitalizes words, while "da" and "e" stay lowercase,
        // even as the first word.
        assertEquals("Maria da Silva", Mascaras.formatarNome("  maria  DA silva "))
        assertEquals("da Silva e Souza", Mascaras.formatarNome("DA SILVA E SOUZA"))
        assertEquals("", Mascaras.formatarNome("   "))
        // Accepts a CPF with or without its dots and dash.
        assertTrue(Mascaras.cpfValido("111.444.777-35"))
        assertTrue(Mascaras.cpfValido("52998224725"))
        // Rejected in order: wrong second check digit, wrong first check digit, all digits equal,
        // ten digits, empty.
        listOf("11144477734", "11144477725", "11111111111", "1114447773", "").forEach {
            assertFalse(it, Mascaras.cpfValido(it))
        }
        assertTrue(Mascaras.senhaValida("Abc@1234"))
        // Each rejected password breaks one rule of the valid one: seven characters, no uppercase,
        // no lowercase, no digit, no symbol.
        listOf("Ab@1234", "abc@1234", "ABC@1234", "Abcd@efg", "Abcd1234").forEach {
            assertFalse(it, Mascaras.senhaValida(it))
        }
    }

    @Test
    fun sessaoDoMotoristaValeDozeHoras() {
        val sessao = SessionManager(app)
        val prefs = app.getSharedPreferences("rota_vapt_session", 0)
        sessao.salvarLogin(7, "João", "11144477735", "joao", "t")
        assertTrue(sessao.estaLogado())
        assertFalse(sessao.sessaoExpirada())
        // Moves login_em back 12 h plus 1 s (43,201,000 ms). The session must then count as
        // expired, estaLogado must be false and id must read 0.
        prefs.edit().putLong("login_em", System.currentTimeMillis() - 12 * 3600_000L - 1000).commit()
        assertTrue(sessao.sessaoExpirada())
        assertFalse(sessao.estaLogado())
        assertEquals(0, sessao.id)
        // A login saved without its time never expires.
        sessao.salvarLogin(7, "João", "11144477735", "joao", "t")
        // With login_em removed after a save, the session stays logged in and never expires.
        prefs.edit().remove("login_em").commit()
        assertTrue(sessao.estaLogado())
        assertFalse(sessao.sessaoExpirada())
    }

    @Test
    fun sessaoDoPassageiroPrecisaDeIdPositivo() {
        val sessao = PassageiroSessionManager(app)
        // An id of 0 does not count as logged in, even with every other field filled.
        sessao.salvarLogin(0, "Ana", "52998224725", "ana", "t")
        assertFalse(sessao.estaLogado())
        sessao.salvarLogin(3, "Ana", "52998224725", "ana", "t")
        assertTrue(sessao.estaLogado())
        sessao.logout()
        assertFalse(sessao.estaLogado())
    }

    @Test
    fun locaisSalvosPorApelidoSemDiferencaDeCaixa() {
        val locais = LocaisSalvos(app)
        assertFalse(locais.temCasa())
        locais.salvar("Casa", "Praça Alencastro", -15.5989, -56.0967)
        // Saved as "Casa" and found as "CASA", so lookup ignores case. remover("casa") below
        // removes it the same way.
        assertEquals(LocaisSalvos.Local("Casa", "Praça Alencastro", -15.5989, -56.0967), locais.obter("CASA"))
        assertTrue(locais.temCasa())
        assertFalse(locais.temTrabalho())
        locais.remover("casa")
        assertNull(locais.obter("Casa"))
        // Broken JSON under "trabalho" must make temTrabalho return false.
        app.getSharedPreferences("rota_vapt_locais", 0).edit().putString("trabalho", "{quebrado").commit()
        assertFalse(locais.temTrabalho())
    }

    @Test
    fun corridaNovaEConsumidaUmaVez() {
        // SharedData is shared global state, so it is cleared first so flags left by other tests
        // cannot leak in.
        SharedData.limpar()
        SharedData.temDados = true
        SharedData.marcarNovo()
        assertTrue(SharedData.temDadoNovo())
        SharedData.consumir()
        assertFalse(SharedData.temDadoNovo())
        // Lets the clock move on between consumir and the next marcarNovo.
        Thread.sleep(2)
        SharedData.marcarNovo()
        // limpar must also clear a mark that was never consumed.
        SharedData.limpar()
        assertFalse(SharedData.temDadoNovo())
    }
}
