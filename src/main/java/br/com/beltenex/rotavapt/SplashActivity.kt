/*
 * Shows the splash layout, then after two seconds on the main thread picks the start screen from
 * the stored sessions: driver home, passenger map, or profile choice when neither is logged in.
 * The splash finishes itself after starting the next screen.
 */
package br.com.beltenex.rotavapt

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {

    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        handler.postDelayed({
            val sessaoMotorista  = SessionManager(this)
            val sessaoPassageiro = PassageiroSessionManager(this)

            when {
                // Checked first, so a driver session wins when both exist; estaLogado also clears
                // a driver session older than twelve hours.
                sessaoMotorista.estaLogado() ->
                    startActivity(Intent(this, DriverHomeActivity::class.java))

                sessaoPassageiro.estaLogado() ->
                    startActivity(Intent(this, MapaActivity::class.java))

                else ->
                    startActivity(Intent(this, EscolhaPerfilActivity::class.java))
            }
            finish()
        }, 2000L)
    }

    // Leaving or recreating the splash drops its pending start; a recreated one posts its own.
    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
    }
}
