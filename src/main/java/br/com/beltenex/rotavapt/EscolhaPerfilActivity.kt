/*
 * Profile chooser: tapping the driver or passenger card opens that profile's home screen when its
 * session is logged in, or its login screen otherwise, and then closes the chooser.
 */
package br.com.beltenex.rotavapt

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity

class EscolhaPerfilActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_escolha_perfil)

        // Driver and passenger sessions are checked through separate managers, so each card
        // decides only on its own profile's login state.
        val sessaoMotorista = SessionManager(this)
        val sessaoPassageiro = PassageiroSessionManager(this)

        findViewById<View>(R.id.cardMotorista).setOnClickListener {
            if (sessaoMotorista.estaLogado()) {
                startActivity(Intent(this, DriverHomeActivity::class.java))
            } else {
                startActivity(Intent(this, LoginActivity::class.java))
            }
            // finish removes the chooser from the back stack, so Back from the next screen does
            // not return here.
            finish()
        }

        findViewById<View>(R.id.cardPassageiro).setOnClickListener {
            if (sessaoPassageiro.estaLogado()) {
                startActivity(Intent(this, MapaActivity::class.java))
            } else {
                startActivity(Intent(this, LoginPassageiroActivity::class.java))
            }
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
    }
}
