/*
 * Registers a new account: the screen collects personal data and a password, and it refreshes a
 * five-rule password checklist on every keystroke. When the button is pressed, it validates the
 * fields locally and then POSTs a form to the backend with acao=cadastrar. OkHttp runs the request
 * on a background thread, and both callbacks return to the UI thread to re-enable the button and
 * hide the progress bar before acting. A successful JSON reply with a positive id saves the
 * session and opens face capture. Both success paths close this screen, while any failure leaves
 * the form open with a toast. The lateinit views must be bound in onCreate before any listener or
 * cadastrar runs.
 */
package br.com.beltenex.rotavapt

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

class CadastroActivity : AppCompatActivity() {

    // Views do layout
    private lateinit var editNome: EditText
    private lateinit var editCpf: EditText
    private lateinit var editDn: EditText
    private lateinit var editWhats: EditText
    private lateinit var editEmail: EditText
    private lateinit var editPix: EditText
    private lateinit var editUsuario: EditText
    private lateinit var editSenha: EditText
    private lateinit var editSenha2: EditText
    private lateinit var btnCadastrar: Button
    private lateinit var progress: ProgressBar

    // Checklist da senha (atualiza ao digitar)
    private lateinit var chk1: TextView
    private lateinit var chk2: TextView
    private lateinit var chk3: TextView
    private lateinit var chk4: TextView
    private lateinit var chk5: TextView

    /**
     * Toggle state for the two eye buttons; until the first tap, each field keeps whatever input
     * type the layout gave it.
     */
    private var senhaVisivel = false
    private var senha2Visivel = false

    /**
     * One client per activity instance; the registration call is enqueued on its dispatcher rather
     * than run on the UI thread.
     */
    private val client = OkHttpClient()
    /**
     * Base URL comes from the JVM system property rotavapt.api, falling back to the default;
     * cadastrar appends a query string, so the value should not already contain one.
     */
    private val API = System.getProperty("rotavapt.api", "https://backend.example/api.php")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cadastro)

        editNome    = findViewById(R.id.editNome)
        editCpf     = findViewById(R.id.editCpf)
        editDn      = findViewById(R.id.editDn)
        editWhats   = findViewById(R.id.editWhats)
        editEmail   = findViewById(R.id.editEmail)
        editPix     = findViewById(R.id.editPix)
        editUsuario = findViewById(R.id.editUsuario)
        editSenha   = findViewById(R.id.editSenha)
        editSenha2  = findViewById(R.id.editSenha2)
        btnCadastrar = findViewById(R.id.btnCadastrar)
        progress    = findViewById(R.id.progressCadastro)
        chk1 = findViewById(R.id.chk1); chk2 = findViewById(R.id.chk2)
        chk3 = findViewById(R.id.chk3); chk4 = findViewById(R.id.chk4)
        chk5 = findViewById(R.id.chk5)

        // ── Máscaras/validação ──
        Mascaras.aplicarNomeAoPerderFoco(editNome)
        Mascaras.aplicarMascaraCpf(editCpf)
        // The Pix key field gets the same CPF mask, and its own digits are sent as chave_pix
        // independently of the main CPF field.
        Mascaras.aplicarMascaraCpf(editPix)   // chave Pix = CPF
        Mascaras.aplicarMascaraData(editDn)
        Mascaras.aplicarMascaraWhats(editWhats)

        // ── Checklist de senha ao vivo ──
        editSenha.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
            // A null Editable becomes an empty string, which marks all five rules as failed.
            override fun afterTextChanged(s: Editable?) { validarSenha(s?.toString() ?: "") }
        })

        // ── Olhinhos ──
        findViewById<TextView>(R.id.btnOlhoSenha).setOnClickListener {
            senhaVisivel = !senhaVisivel
            // Switching between visible and masked password input types shows or hides the text,
            // and the button label swaps to match.
            if (senhaVisivel) { editSenha.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD; (it as TextView).text = "🙈" }
            else              { editSenha.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD; (it as TextView).text = "👁" }
            // Changing inputType can move the cursor, so it is placed back at the end of the
            // current text.
            editSenha.setSelection(editSenha.text.length)
        }
        findViewById<TextView>(R.id.btnOlhoSenha2).setOnClickListener {
            senha2Visivel = !senha2Visivel
            if (senha2Visivel) { editSenha2.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD; (it as TextView).text = "🙈" }
            else               { editSenha2.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD; (it as TextView).text = "👁" }
            editSenha2.setSelection(editSenha2.text.length)
        }

        btnCadastrar.setOnClickListener { cadastrar() }
    }

    // ── Checklist de regras da senha ──
    private fun validarSenha(s: String) {
        // Each rule is checked on its own: "Abc12345" passes length, upper, lower and digit but
        // fails the fifth rule. This checklist only updates labels; cadastrar enforces strength
        // through Mascaras.senhaValida.
        marcar(chk1, s.length >= 8, "8+ caracteres")
        marcar(chk2, s.any { it.isUpperCase() }, "1 maiúscula")
        marcar(chk3, s.any { it.isLowerCase() }, "1 minúscula")
        marcar(chk4, s.any { it.isDigit() }, "1 número")
        // Any character that is neither a letter nor a digit counts here, including a space.
        marcar(chk5, s.any { !it.isLetterOrDigit() }, "1 caractere especial (@ # $ % ...)")
    }

    /**
     * Prefixes the label with a check or a cross and applies one of two fixed ARGB colours; toInt
     * reinterprets the Long literal as the signed Int colour value.
     */
    private fun marcar(tv: TextView, ok: Boolean, texto: String) {
        if (ok) { tv.text = "✅ $texto"; tv.setTextColor(0xFF4CAF50.toInt()) }
        else    { tv.text = "❌ $texto"; tv.setTextColor(0xFF888888.toInt()) }
    }

    /**
     * Checks run in a fixed order; the first failure shows a toast and returns, and some checks
     * also move focus to the offending field.
     */
    private fun cadastrar() {
        val nome    = Mascaras.formatarNome(editNome.text.toString())
        val cpf     = Mascaras.cpfDigitos(editCpf)
        val dn      = editDn.text.toString().trim()
        val whats   = Mascaras.whatsDigitos(editWhats)
        val email   = editEmail.text.toString().trim()
        val usuarioDigitado = editUsuario.text.toString().trim()
        // A blank username falls back to the CPF digit string, which is then also saved in the
        // session.
        val usuario = if (usuarioDigitado.isEmpty()) cpf else usuarioDigitado
        val senha   = editSenha.text.toString()
        val senha2  = editSenha2.text.toString()

        // Only name, CPF, birth date and password are required; WhatsApp, email, Pix and username
        // may be empty.
        if (nome.isEmpty() || cpf.isEmpty() || dn.isEmpty() || senha.isEmpty()) {
            Toast.makeText(this, "Preencha todos os campos obrigatórios", Toast.LENGTH_SHORT).show()
            return
        }
        if (nome.length < 3) { Toast.makeText(this, "Nome muito curto", Toast.LENGTH_SHORT).show(); return }
        if (!Mascaras.cpfValido(cpf)) {
            Toast.makeText(this, "CPF inválido", Toast.LENGTH_LONG).show()
            editCpf.requestFocus(); return
        }
        // Only the length is checked, so any 10-character text passes; the date itself is not
        // parsed.
        if (dn.length != 10) {
            Toast.makeText(this, "Data deve estar no formato DD/MM/AAAA", Toast.LENGTH_LONG).show()
            editDn.requestFocus(); return
        }
        // An empty WhatsApp is accepted, but a non-empty one needs at least 10 digits, so 9 digits
        // are rejected.
        if (whats.isNotEmpty() && whats.length < 10) {
            Toast.makeText(this, "WhatsApp incompleto", Toast.LENGTH_LONG).show()
            editWhats.requestFocus(); return
        }
        // The match is checked before strength, so a mismatch is reported even when the password
        // is also weak.
        if (senha != senha2) { Toast.makeText(this, "As senhas não conferem", Toast.LENGTH_SHORT).show(); return }
        if (!Mascaras.senhaValida(senha)) {
            Toast.makeText(this, Mascaras.mensagemSenhaInvalida(), Toast.LENGTH_LONG).show(); return
        }

        // Disabling the button prevents duplicate submissions while the request is in flight; both
        // callbacks re-enable it.
        btnCadastrar.isEnabled = false
        progress.visibility = View.VISIBLE

        // The form is URL-encoded by OkHttp, and the Pix digits are read from editPix at this
        // moment.
        val body = FormBody.Builder()
            .add("nome", nome)
            .add("cpf", cpf)
            .add("dn", dn)
            .add("whatsapp", whats)
            .add("email", email)
            .add("chave_pix", Mascaras.cpfDigitos(editPix))
            .add("usuario", usuario)
            .add("senha", senha)
            .build()

        val req = Request.Builder().url("$API?acao=cadastrar").post(body).build()

        client.newCall(req).enqueue(object : Callback {
            // This runs on an OkHttp thread, so every view change is posted through runOnUiThread.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    btnCadastrar.isEnabled = true; progress.visibility = View.GONE
                    Toast.makeText(this@CadastroActivity, "Erro de conexão", Toast.LENGTH_LONG).show()
                }
            }
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // The body is read on the background thread inside use, which closes the
                    // response. A missing body becomes an empty string, which makes JSONObject
                    // throw into the catch below.
                    val resp = it.body?.string() ?: ""
                    runOnUiThread {
                        btnCadastrar.isEnabled = true; progress.visibility = View.GONE
                        try {
                            val json = JSONObject(resp)
                            if (json.optBoolean("sucesso")) {
                                // The id is taken from motorista_id, then from id, then defaults
                                // to 0; for example, {"sucesso":true,"id":7} yields 7.
                                val motoristaId = json.optInt("motorista_id", json.optInt("id", 0))
                                Log.d("Cadastro", "Cadastro OK id=$motoristaId")
                                if (motoristaId > 0) {
                                    // The session stores the locally typed name, CPF and username
                                    // together with the returned token, or an empty string if none
                                    // is returned.
                                    SessionManager(this@CadastroActivity).salvarLogin(
                                        motoristaId, nome, cpf, usuario,
                                        json.optString("token", "")
                                    )
                                    Toast.makeText(this@CadastroActivity,
                                        "✅ Cadastro OK! Agora vamos capturar sua face.", Toast.LENGTH_LONG).show()
                                    startActivity(Intent(this@CadastroActivity, FaceCaptureActivity::class.java)
                                        .putExtra("modo", "cadastrar"))
                                } else {
                                    Toast.makeText(this@CadastroActivity, "✅ Cadastro realizado! Faça o login.", Toast.LENGTH_LONG).show()
                                }
                                // Both success branches close this screen; the face capture
                                // activity, if started, stays on the stack.
                                finish()
                            } else {
                                // When sucesso is false or missing, the server's erro text, or
                                // "Erro", is shown and the form stays filled in.
                                Toast.makeText(this@CadastroActivity, json.optString("erro", "Erro"), Toast.LENGTH_LONG).show()
                            }
                        } catch (e: Exception) {
                            // Malformed JSON and any exception thrown while saving or navigating
                            // end up here as a toast.
                            Toast.makeText(this@CadastroActivity, "Erro: ${e.message}", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        })
    }
}
