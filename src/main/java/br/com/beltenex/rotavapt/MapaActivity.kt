/*
 * The passenger's main screen: a map and a search field. A pause in typing looks the term up in
 * the address search service (Nominatim's search form, set by the rotavapt.busca property), each
 * result becomes a row of cardSugestoes, and a picked row becomes the route's single DESTINO point,
 * marked on the map.
 */
package br.com.beltenex.rotavapt

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import java.io.IOException

import kotlin.jvm.internal.Ref

import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONArray
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * The search field, the suggestion card and the map marker all work toward one list entry, the
 * DESTINO point in pontosRota. MapView gets the activity's lifecycle forwarded at the end of the
 * class.
 */
class MapaActivity : AppCompatActivity() {

    /**
     * DESTINO is the only kind of route point so far.
     */
    enum class TipoPonto { DESTINO }

    data class PontoRota(val tipo: TipoPonto, val lat: Double, val lon: Double, val endereco: String)

    /**
     * This list is public and mutable. aoClicarSugestao replaces the destination here instead of
     * appending a second one.
     */
    val pontosRota = mutableListOf<PontoRota>()
    /**
     * It is nullable and set in onCreate. mostrarSugestoes does nothing while it is still null.
     */
    var cardSugestoes: LinearLayout? = null

    private lateinit var map: MapView
    private lateinit var editBusca: EditText
    /**
     * This holds the marker from the last picked suggestion, so the next pick can take it off the
     * map before adding its own.
     */
    private var marcadorDestino: Marker? = null

    private val handler = Handler(Looper.getMainLooper())
    /**
     * This holder is shared with the text watcher, which keeps the pending search Runnable in it.
     * The activity reads element to cancel that search on the main handler.
     */
    private val debounce = Ref.ObjectRef<Runnable?>()
    /**
     * One client serves every search of this activity.
     */
    private val client = OkHttpClient()
    /**
     * The property is read once, when the activity object is built. To redirect searches, for
     * example to a MockWebServer, the property has to be set before that.
     */
    private val BUSCA = System.getProperty("rotavapt.busca", "https://nominatim.openstreetmap.org/search")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Same osmdroid set-up as the driver's home, before setContentView inflates the MapView.
        DriverHomeActivity.configurarOsmdroid(this)

        setContentView(R.layout.activity_mapa)

        map = findViewById(R.id.mapPassageiro)
        editBusca = findViewById(R.id.editBusca)
        cardSugestoes = findViewById(R.id.cardSugestoes)

        DriverHomeActivity.configurarMapa(map)
        // This must run after editBusca is assigned, or the lateinit access throws.
        configurarBusca()

        findViewById<View>(R.id.btnLogout).setOnClickListener {
            // The passenger logs out through PassageiroSessionManager, not the driver's
            // SessionManager. finish() keeps Back from returning to the map.
            PassageiroSessionManager(this).logout()
            startActivity(Intent(this, LoginPassageiroActivity::class.java))
            finish()
        }
    }

    private fun configurarBusca() {
        editBusca.addTextChangedListener(MapaActivityConfigurarBuscaWatcher(debounce, handler, this))
    }

    /**
     * OkHttp encodes each parameter. For example, the term "Av Brasil" becomes
     * ...search?q=Av%20Brasil&format=json&limit=5. enqueue runs the call on OkHttp's thread, so
     * both callbacks switch to the UI thread before they touch a Toast or a view.
     */
    fun buscarEndereco(termo: String) {
        val url = BUSCA.toHttpUrl().newBuilder()
            .addQueryParameter("q", termo)
            .addQueryParameter("format", "json")
            .addQueryParameter("limit", "5")
            .build()

        client.newCall(Request.Builder().url(url).build()).enqueue(object : Callback {
            // Only connection-level failures arrive here. An HTTP error status still goes to
            // onResponse.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(this@MapaActivity, "Erro de conexão", Toast.LENGTH_LONG).show()
                }
            }
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // The body is read on the OkHttp thread. A missing body becomes "", which
                    // JSONArray rejects, and so does a JSON object or an HTML error page. All of
                    // these end in the catch below.
                    val raw = it.body?.string() ?: ""
                    runOnUiThread {
                        try {
                            // The catch also covers a result without display_name, lat or lon,
                            // which getString or getDouble reject inside mostrarSugestoes.
                            mostrarSugestoes(JSONArray(raw))
                        } catch (e: Exception) {
                            Toast.makeText(this@MapaActivity, "Erro: ${e.message}", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        })
    }

    private fun mostrarSugestoes(resultados: JSONArray) {
        val card = cardSugestoes ?: return
        // Clearing first makes each answer replace the rows of the previous search.
        card.removeAllViews()
        if (resultados.length() == 0) {
            card.visibility = View.GONE
            Toast.makeText(this, "Nenhum endereço encontrado", Toast.LENGTH_SHORT).show()
            return
        }
        // There is one row per result. The limit=5 parameter asks the server for at most five.
        for (i in 0 until resultados.length()) {
            val r = resultados.getJSONObject(i)
            val endereco = r.getString("display_name")
            // Nominatim sends lat and lon as strings; getDouble parses them.
            card.addView(TextView(this).apply {
                text = "📍 $endereco"
                setPadding(32, 24, 32, 24)
                // Each row's listener keeps its own result's coordinates and address.
                setOnClickListener(MapaActivityOnClickListener(
                    this@MapaActivity, r.getDouble("lat"), r.getDouble("lon"), endereco))
            })
        }
        card.visibility = View.VISIBLE
    }

    fun aoClicarSugestao(lat: Double, lon: Double, endereco: String) {
        cardSugestoes?.visibility = View.GONE
        // setText goes through the watcher.
        editBusca.setText(endereco)
        // setText went through the watcher, which scheduled a search for the picked address.
        debounce.element?.let { handler.removeCallbacks(it) }

        // Earlier points are pruned with DestinoPontoFilter before the new DESTINO is added.
        pontosRota.removeAll(DestinoPontoFilter)
        pontosRota.add(PontoRota(TipoPonto.DESTINO, lat, lon, endereco))

        val ponto = GeoPoint(lat, lon)
        marcadorDestino?.let { map.overlays.remove(it) }
        marcadorDestino = Marker(map).apply { position = ponto; title = endereco }
        map.overlays.add(marcadorDestino)
        map.controller.animateTo(ponto)
        // The map is redrawn so that the swapped overlay shows.
        map.invalidate()
    }

    override fun onResume() { super.onResume(); map.onResume() }
    override fun onPause() { super.onPause(); map.onPause() }
}
