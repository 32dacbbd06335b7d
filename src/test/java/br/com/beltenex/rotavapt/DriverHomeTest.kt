package br.com.beltenex.rotavapt

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DriverHomeTest {

    /**
     * onCreate redirects to login unless a session exists and the face is validated, so both are
     * saved first.
     */
    private fun abrir(): DriverHomeActivity {
        SessionManager(app).apply { salvarLogin(7, "maria", "11144477735", "maria", "t"); marcarFaceValidada() }
        return Robolectric.buildActivity(DriverHomeActivity::class.java).setup().get()
    }

    private fun DriverHomeActivity.centro() = findViewById<MapView>(R.id.mapMotorista).mapCenter

    @Test
    fun mostraOMotoristaOMapaEACorrida() {
        val tela = abrir()
        // The avatar is the first letter of "maria", uppercased to "M".
        assertEquals(listOf("maria", "M", "NOVA CORRIDA", "Ana Silva", "R$ 18,50", "Av. Brasil, 1500 - Jardim América"),
            listOf(R.id.txtNomeMotorista, R.id.txtAvatarMotorista, R.id.txtStatusCorrida, R.id.txtNomePassageiro,
                R.id.txtValorCorrida, R.id.txtDestino).map { tela.texto(it) })
        assertEquals(-15.6579, tela.centro().latitude, 1e-4)
        assertEquals(-56.1439, tela.centro().longitude, 1e-4)
    }

    @Test
    fun semSessaoOuSemFaceVaiParaOLogin() {
        // Finishing in onCreate ends the activity there: Android runs no onResume after it.
        fun criar() = Robolectric.buildActivity(DriverHomeActivity::class.java).create().get()
        // The first activity has no session at all. The second has a login but no face validation,
        // and it is turned away as well.
        assertTrue(criar().isFinishing)
        assertEquals(LoginActivity::class.java.name, proximaTela())
        SessionManager(app).salvarLogin(7, "maria", "11144477735", "maria", "t")
        assertTrue(criar().isFinishing)
        assertEquals(LoginActivity::class.java.name, proximaTela())
    }

    /**
     * This registers a fake activity for ACTION_VIEW with the given scheme, so intents with that
     * scheme resolve once checkActivities is on.
     */
    private fun aceitar(classe: String, esquema: String) = shadowOf(app.packageManager).run {
        val componente = ComponentName(classe.substringBeforeLast('.'), classe)
        addActivityIfNotPresent(componente)
        addIntentFilterForActivity(componente, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme(esquema)
        })
    }

    private fun DriverHomeActivity.abriu(botao: Int): Intent {
        clicar(botao)
        // The result is the intent of the click just made, or null if nothing was started.
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun botoesLigamMandamMensagemETracamARota() {
        val tela = abrir()
        val ligar = tela.abriu(R.id.btnLigar)
        assertEquals(listOf(Intent.ACTION_DIAL, "tel:65999999999"), listOf(ligar.action, ligar.dataString))

        // Before this line, the dial intent starts without any handler. From here on, an intent
        // with no handler throws, which is what sends the message button into its catch.
        shadowOf(app).checkActivities(true)
        tela.clicar(R.id.btnMensagem)
        assertEquals("WhatsApp não instalado", ultimoToast())
        aceitar("navegador.Navegador", "https")
        assertEquals("https://wa.me/5565999999999", tela.abriu(R.id.btnMensagem).dataString)
        // Without the Maps app the route opens as web directions.
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=-15.6579,-56.1439",
            tela.abriu(R.id.btnRotaFinal).dataString)
        // setPackage makes the route intent resolve only to this component. Until it is
        // registered, the button falls back to the https URL.
        aceitar("com.google.android.apps.maps.Maps", "google.navigation")
        val rota = tela.abriu(R.id.btnRotaFinal)
        assertEquals(listOf("google.navigation:q=-15.6579,-56.1439", "com.google.android.apps.maps"),
            listOf(rota.dataString, rota.`package`))

        tela.findViewById<MapView>(R.id.mapMotorista).controller.setCenter(GeoPoint(-15.0, -56.0))
        tela.clicar(R.id.btnMapaCentralizar)
        // animateTo is animated, so two seconds of looper time let it reach the centre.
        rodarLooper(2000)
        assertEquals(-15.6579, tela.centro().latitude, 1e-4)
        assertEquals("🗺️ Centralizado", ultimoToast())
    }

    private fun DriverHomeActivity.responder(botao: Int, resposta: Int) {
        clicar(botao)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(resposta).performClick()
        rodarLooper()
    }

    @Test
    fun concluirESairPerguntamAntesDeDeslogar() {
        for (botao in listOf(R.id.btnConcluir, R.id.btnLogout)) {
            val tela = abrir()
            // Cancelling must leave the session and the screen untouched.
            tela.responder(botao, DialogInterface.BUTTON_NEGATIVE)
            assertTrue(SessionManager(app).estaLogado())
            assertFalse(tela.isFinishing)
            tela.responder(botao, DialogInterface.BUTTON_POSITIVE)
            assertFalse(SessionManager(app).estaLogado())
            assertEquals(LoginActivity::class.java.name, proximaTela())
            assertTrue(tela.isFinishing)
        }
        // Only Concluir shows a toast, and Sair shows none, so the last toast is still Concluir's.
        assertEquals("✅ Entrega concluída!", ultimoToast())
    }
}
