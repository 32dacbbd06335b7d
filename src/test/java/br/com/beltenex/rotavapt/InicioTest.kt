/*
 * Checks which screen the splash and the profile-choice screen open next, given the saved driver
 * and passenger sessions. Each helper builds a fresh activity and returns the name read by
 * proximaTela(). Saved logins persist through a test, so each assertion depends on the logins
 * saved before it.
 */
package br.com.beltenex.rotavapt

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InicioTest {

    /**
     * Builds a new SplashActivity on every call, so one test can check it again after changing the
     * saved sessions.
     */
    private fun telaDoSplash(): String? {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        rodarLooper(2000)
        return proximaTela()
    }

    @Test
    fun splashAbreATelaDaSessaoSalva() {
        assertEquals(EscolhaPerfilActivity::class.java.name, telaDoSplash())
        // The first check runs with no session saved. This call then adds only a passenger login.
        PassageiroSessionManager(app).salvarLogin(3, "Ana", "52998224725", "ana", "t")
        assertEquals(MapaActivity::class.java.name, telaDoSplash())
        // With both sessions saved, the driver's wins.
        SessionManager(app).salvarLogin(7, "João", "11144477735", "joao", "t")
        assertEquals(DriverHomeActivity::class.java.name, telaDoSplash())
    }

    private fun escolher(card: Int): String? {
        val tela = Robolectric.buildActivity(EscolhaPerfilActivity::class.java).setup().get()
        tela.clicar(card)
        return proximaTela()
    }

    @Test
    fun cadaPerfilAbreSeuLoginOuSuaHome() {
        assertEquals(LoginActivity::class.java.name, escolher(R.id.cardMotorista))
        assertEquals(LoginPassageiroActivity::class.java.name, escolher(R.id.cardPassageiro))
        // With both logins saved, each card must skip its login screen and open its own home.
        SessionManager(app).salvarLogin(7, "João", "11144477735", "joao", "t")
        PassageiroSessionManager(app).salvarLogin(3, "Ana", "52998224725", "ana", "t")
        assertEquals(DriverHomeActivity::class.java.name, escolher(R.id.cardMotorista))
        assertEquals(MapaActivity::class.java.name, escolher(R.id.cardPassageiro))
    }
}
