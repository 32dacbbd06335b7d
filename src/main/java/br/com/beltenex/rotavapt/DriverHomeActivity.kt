/*
 * Shows the driver's home screen. Anyone without a logged-in session whose face check has passed
 * is sent to LoginActivity; everyone else gets osmdroid set up, a ride card filled with fixed
 * sample values, and the action buttons wired. The companion's configurarOsmdroid runs before
 * setContentView inflates the MapView, and configurarMapa then sets the tiles, zoom and center.
 * The map follows the activity lifecycle through onResume and onPause, and both logout and
 * completing the delivery end the session and return to LoginActivity.
 */
package br.com.beltenex.rotavapt

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import java.io.File

import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

class DriverHomeActivity : AppCompatActivity() {

    private lateinit var map: MapView
    private lateinit var sessao: SessionManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        sessao = SessionManager(this)
        // Because finish() is called from onCreate, the system skips onResume and onPause, so the
        // still-uninitialized map is never touched.
        if (!sessao.estaLogado() || !sessao.faceValidada()) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        configurarOsmdroid(this)

        setContentView(R.layout.activity_main_motorista)

        map = findViewById(R.id.mapMotorista)
        findViewById<TextView>(R.id.txtNomeMotorista).text = sessao.nome
        // take(1) on an empty name yields an empty string, so the avatar is blank instead of
        // throwing.
        findViewById<TextView>(R.id.txtAvatarMotorista).text = sessao.nome.take(1).uppercase()

        configurarMapa(map)
        configurarBotoes()
        carregarDadosExemplo()
    }

    private fun configurarBotoes() {

        findViewById<android.view.View>(R.id.btnLigar).setOnClickListener {
            val tel = "65999999999" // telefone do passageiro (mock)
            // ACTION_DIAL only opens the dialer with the number filled in, so no call permission
            // is needed.
            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$tel")))
        }

        findViewById<android.view.View>(R.id.btnMensagem).setOnClickListener {
            // If no installed app can open the wa.me link, startActivity throws and the toast is
            // shown instead.
            try {
                val tel = "5565999999999"
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$tel")))
            } catch (e: Exception) {
                Toast.makeText(this, "WhatsApp não instalado", Toast.LENGTH_SHORT).show()
            }
        }


        findViewById<android.view.View>(R.id.btnRotaFinal).setOnClickListener {
            val lat = -15.6579
            val lon = -56.1439
            val uri = Uri.parse("google.navigation:q=$lat,$lon")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // setPackage limits the intent to the Google Maps app. If that app is missing,
            // startActivity throws and the catch opens the same destination as a web directions
            // URL.
            intent.setPackage("com.google.android.apps.maps")
            try {
                startActivity(intent)
            } catch (e: Exception) {
                val web = Uri.parse("https://www.google.com/maps/dir/?api=1&destination=$lat,$lon")
                startActivity(Intent(Intent.ACTION_VIEW, web))
            }
        }


        findViewById<android.view.View>(R.id.btnConcluir).setOnClickListener {
            confirmarConclusao()
        }


        findViewById<android.view.View>(R.id.btnMapaCentralizar).setOnClickListener {
            // Uses the same zoom and point as configurarMapa, but animates to them instead of
            // jumping.
            map.controller.setZoom(15.0)
            map.controller.animateTo(GeoPoint(-15.6579, -56.1439))
            Toast.makeText(this, "🗺️ Centralizado", Toast.LENGTH_SHORT).show()
        }

        findViewById<android.view.View>(R.id.btnLogout).setOnClickListener {
            // The session is cleared only after the user confirms. Cancel just closes the dialog.
            AlertDialog.Builder(this)
                .setTitle("Sair da conta?")
                .setMessage("Você precisará fazer login novamente.")
                .setPositiveButton("Sair") { _, _ ->
                    sessao.logout()
                    startActivity(Intent(this, LoginActivity::class.java))
                    finish()
                }
                .setNegativeButton("Cancelar", null)
                .show()
        }
    }

    /**
     * Every ride field gets fixed text; nothing here is read from the session or a server.
     */
    private fun carregarDadosExemplo() {
        findViewById<TextView>(R.id.txtStatusCorrida).text = "NOVA CORRIDA"
        findViewById<TextView>(R.id.txtNomePassageiro).text = "Ana Silva"
        findViewById<TextView>(R.id.txtNotaPassageiro).text = "⭐ 4.9 · 128 corridas"
        findViewById<TextView>(R.id.txtValorCorrida).text = "R$ 18,50"
        findViewById<TextView>(R.id.txtEmbarque).text = "Rua das Flores, 125 - Centro"
        findViewById<TextView>(R.id.txtDestino).text = "Av. Brasil, 1500 - Jardim América"
        findViewById<TextView>(R.id.txtDistancia).text = "📏 8.2 km"
        findViewById<TextView>(R.id.txtTempo).text = "⏱️ 18 min"
        findViewById<TextView>(R.id.txtAvatar).text = "A"
    }

    /**
     * Confirming also ends the session and returns to login, exactly like the logout button.
     */
    private fun confirmarConclusao() {
        AlertDialog.Builder(this)
            .setTitle("Concluir entrega?")
            .setMessage("Confirma que entregou o pedido para o passageiro?")
            .setPositiveButton("Sim, concluir") { _, _ ->
                Toast.makeText(this, "✅ Entrega concluída!", Toast.LENGTH_LONG).show()
                sessao.logout()
                startActivity(Intent(this, LoginActivity::class.java))
                finish()
            }
            .setNegativeButton("Não", null)
            .show()
    }

    /**
     * MapView must receive these lifecycle calls so osmdroid can pause and resume its tile
     * loading.
     */
    override fun onResume() { super.onResume(); map.onResume() }
    override fun onPause() { super.onPause(); map.onPause() }

    // The passenger's map (MapaActivity) is set up the same way.
    companion object {
        fun configurarOsmdroid(context: Context) {
            // load reads saved osmdroid settings from the default preferences. The lines after it
            // override the user agent and paths, so those values win over anything loaded.
            Configuration.getInstance().load(context, PreferenceManager.getDefaultSharedPreferences(context))
            Configuration.getInstance().userAgentValue = context.packageName
            // Keeping tiles under the app's cache directory needs no storage permission, and the
            // system may clear them.
            Configuration.getInstance().osmdroidBasePath = File(context.cacheDir, "osmdroid")
            Configuration.getInstance().osmdroidTileCache = File(context.cacheDir, "osmdroid/tiles")
        }

        fun configurarMapa(map: MapView) {
            // MAPNIK is the standard OpenStreetMap tile style. Multi-touch enables pinch zoom.
            map.setTileSource(TileSourceFactory.MAPNIK)
            map.setMultiTouchControls(true)
            map.controller.setZoom(15.0)
            map.controller.setCenter(GeoPoint(-15.6579, -56.1439))
        }
    }
}
