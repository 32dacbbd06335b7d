/*
 * Logs a passenger in with CPF and password. If the passenger session already reports a login, it
 * goes straight to MapaActivity; otherwise the form posts the CPF digits and password to the API's
 * login_passageiro action. OkHttp calls back off the main thread, so each branch switches to
 * runOnUiThread before touching views. There it re-enables the button, hides the progress bar, and
 * either saves the session and opens MapaActivity or shows the server's error. The button stays
 * disabled while a request is in flight, so repeated taps cannot send duplicate logins.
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

class LoginPassageiroActivity : AppCompatActivity() {

    private lateinit var editUsuario: EditText
    private lateinit var editSenha: EditText
    private lateinit var btnEntrar: Button
    private lateinit var txtCadastrar: TextView
    private lateinit var txtVoltar: TextView
    private lateinit var progress: ProgressBar
    private lateinit var sessao: PassageiroSessionManager

    private val client = OkHttpClient()
    /**
     * Read once per activity instance. The JVM system property rotavapt.api overrides the built-in
     * address when set.
     */
    private val API = System.getProperty("rotavapt.api", "https://servidor.example/api_corridas.php")

    /**
     * Starts false because the password field begins hidden. Each tap on the eye flips it.
     */
    private var senhaVisivel = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sessao = PassageiroSessionManager(this)

        // Checked before setContentView, so in this case none of the lateinit views are ever bound
        // or used.
        if (sessao.estaLogado()) {
            startActivity(Intent(this, MapaActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_login_passageiro)

        editUsuario = findViewById(R.id.editUsuario)
        editSenha   = findViewById(R.id.editSenha)
        btnEntrar   = findViewById(R.id.btnEntrar)
        txtCadastrar = findViewById(R.id.txtCadastrar)
        txtVoltar   = findViewById(R.id.txtVoltar)
        progress    = findViewById(R.id.progressLogin)

        // Máscara CPF no campo usuário
        Mascaras.aplicarMascaraCpf(editUsuario)

        btnEntrar.setOnClickListener { fazerLogin() }
        txtCadastrar.setOnClickListener {
            startActivity(Intent(this, CadastroPassageiroActivity::class.java))
        }
        txtVoltar.setOnClickListener {
            startActivity(Intent(this, EscolhaPerfilActivity::class.java))
            finish()
        }
        findViewById<TextView>(R.id.btnOlhoSenha).setOnClickListener {
            senhaVisivel = !senhaVisivel
            if (senhaVisivel) {
                editSenha.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD or InputType.TYPE_CLASS_TEXT
                (it as TextView).text = "🙈"
            } else {
                // Changing inputType moves the cursor to the start, so the next line puts it back
                // at the end of the text.
                editSenha.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
                (it as TextView).text = "👁"
            }
            editSenha.setSelection(editSenha.text.length)
        }
    }

    private fun fazerLogin() {
        // Checks run on this value: empty fails first, then any length other than 11. For example,
        // 10 digits shows "CPF incompleto" and refocuses the field.
        val usuario = Mascaras.cpfDigitos(editUsuario)
        val senha = editSenha.text.toString()

        if (usuario.isEmpty() || senha.isEmpty()) {
            Toast.makeText(this, "Preencha CPF e senha", Toast.LENGTH_SHORT).show()
            return
        }
        if (usuario.length != 11) {
            Toast.makeText(this, "CPF incompleto", Toast.LENGTH_SHORT).show()
            editUsuario.requestFocus(); return
        }

        // Both callback paths undo this, so the form never stays locked after a reply or a network
        // failure.
        btnEntrar.isEnabled = false
        progress.visibility = View.VISIBLE

        val body = FormBody.Builder()
            .add("usuario", usuario)
            .add("senha", senha)
            .build()

        // The action goes in the query string; the credentials go in the form-encoded POST body.
        val request = Request.Builder().url("$API?acao=login_passageiro").post(body).build()

        client.newCall(request).enqueue(object : Callback {
            // Only network-level failures arrive here; HTTP error statuses still reach onResponse.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    btnEntrar.isEnabled = true
                    progress.visibility = View.GONE
                    Toast.makeText(this@LoginPassageiroActivity, "Erro de conexão", Toast.LENGTH_LONG).show()
                }
            }
            override fun onResponse(call: Call, response: Response) {
                // The body is read on the background thread inside use, because string() does I/O
                // and the response is closed once use returns.
                response.use {
                    // A missing body becomes an empty string. JSONObject then throws, and the
                    // catch shows "Erro: …".
                    val respStr = it.body?.string() ?: ""
                    runOnUiThread {
                        btnEntrar.isEnabled = true
                        progress.visibility = View.GONE
                        try {
                            val json = JSONObject(respStr)
                            // optBoolean gives false when sucesso is missing or not a boolean,
                            // which falls to the error toast.
                            if (json.optBoolean("sucesso")) {
                                val p = json.getJSONObject("passageiro")
                                // getJSONObject, getInt and getString throw on missing keys and
                                // land in the catch. cpf and usuario fall back to the typed
                                // digits, and token falls back to empty.
                                sessao.salvarLogin(
                                    p.getInt("id"),
                                    p.getString("nome"),
                                    p.optString("cpf", usuario),
                                    p.optString("usuario", usuario),
                                    json.optString("token", "")
                                )
                                startActivity(Intent(this@LoginPassageiroActivity, MapaActivity::class.java))
                                // Finishing removes the login screen from the back stack, so Back
                                // from the map does not return here.
                                finish()
                            } else {
                                Toast.makeText(this@LoginPassageiroActivity, json.optString("erro", "Erro"), Toast.LENGTH_LONG).show()
                            }
                        } catch (e: Exception) {
                            Toast.makeText(this@LoginPassageiroActivity, "Erro: ${e.message}", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        })
    }
}
