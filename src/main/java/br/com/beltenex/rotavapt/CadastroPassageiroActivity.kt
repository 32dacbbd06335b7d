/*
 * Passenger sign-up screen: it collects name, CPF, WhatsApp, e-mail, user name and a password
 * typed twice, checks them locally, then POSTs them as a form with acao=cadastrar_passageiro.
 * While the password is typed, a TextWatcher feeds validarSenha, which updates five checklist
 * labels through marcar. The register button runs cadastrar, which stops at the first failed check
 * with a Toast. Only when every check passes does it disable the button and enqueue the OkHttp
 * call, whose callbacks return to the UI thread to finish the screen or show the error.
 */
package br.com.beltenex.rotavapt

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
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

class CadastroPassageiroActivity : AppCompatActivity() {

    private lateinit var editNome: EditText
    private lateinit var editCpf: EditText
    private lateinit var editWhats: EditText
    private lateinit var editEmail: EditText
    private lateinit var editUsuario: EditText
    private lateinit var editSenha: EditText
    private lateinit var editSenha2: EditText
    private lateinit var btnCadastrar: Button
    private lateinit var progress: ProgressBar

    /**
     * Checklist labels, one per password rule, in the order validarSenha fills them: length,
     * uppercase, lowercase, digit, other character.
     */
    private lateinit var chk1: TextView
    private lateinit var chk2: TextView
    private lateinit var chk3: TextView
    private lateinit var chk4: TextView
    private lateinit var chk5: TextView

    /**
     * Whether each password field currently shows plain text; its eye button flips the flag and
     * reads it to pick the next inputType and icon.
     */
    private var senhaVisivel = false
    private var senha2Visivel = false

    private val client = OkHttpClient()
    /**
     * Endpoint read from a JVM system property, with the built-in default used when the property
     * is unset; cadastrar appends the action as a query parameter.
     */
    private val API = System.getProperty("rotavapt.api", "https://app.example/api/api_corridas.php")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cadastro_passageiro)

        editNome = findViewById(R.id.editNome)
        editCpf = findViewById(R.id.editCpf)
        editWhats = findViewById(R.id.editWhats)
        editEmail = findViewById(R.id.editEmail)
        editUsuario = findViewById(R.id.editUsuario)
        editSenha = findViewById(R.id.editSenha)
        editSenha2 = findViewById(R.id.editSenha2)
        btnCadastrar = findViewById(R.id.btnCadastrar)
        progress = findViewById(R.id.progressCadastro)
        chk1 = findViewById(R.id.chk1); chk2 = findViewById(R.id.chk2); chk3 = findViewById(R.id.chk3)
        chk4 = findViewById(R.id.chk4); chk5 = findViewById(R.id.chk5)

        Mascaras.aplicarNomeAoPerderFoco(editNome)
        Mascaras.aplicarMascaraCpf(editCpf)
        Mascaras.aplicarMascaraWhats(editWhats)

        // Validação dinâmica da senha
        editSenha.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Runs after every edit, so the checklist reflects the whole current text; a null
            // Editable counts as empty, which leaves all five rules unmet.
            override fun afterTextChanged(s: Editable?) { validarSenha(s?.toString() ?: "") }
        })

        findViewById<TextView>(R.id.btnOlhoSenha).setOnClickListener {
            senhaVisivel = !senhaVisivel
            // TYPE_CLASS_TEXT is ORed with the variation because a variation alone carries no
            // input class.
            if (senhaVisivel) { editSenha.inputType = android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD or android.text.InputType.TYPE_CLASS_TEXT; (it as TextView).text = "🙈" }
            else { editSenha.inputType = android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD or android.text.InputType.TYPE_CLASS_TEXT; (it as TextView).text = "👁" }
            // Reassigning inputType can move the cursor, so it is put back at the end of the text.
            editSenha.setSelection(editSenha.text.length)
        }
        findViewById<TextView>(R.id.btnOlhoSenha2).setOnClickListener {
            senha2Visivel = !senha2Visivel
            if (senha2Visivel) { editSenha2.inputType = android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD or android.text.InputType.TYPE_CLASS_TEXT; (it as TextView).text = "🙈" }
            else { editSenha2.inputType = android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD or android.text.InputType.TYPE_CLASS_TEXT; (it as TextView).text = "👁" }
            editSenha2.setSelection(editSenha2.text.length)
        }

        btnCadastrar.setOnClickListener { cadastrar() }
    }

    /**
     * Visual feedback only: the submit gate is Mascaras.senhaValida in cadastrar. Example:
     * "Abc12345" ticks length, uppercase, lowercase and digit but not the fifth rule, since every
     * character is a letter or digit.
     */
    private fun validarSenha(s: String) {
        marcar(chk1, s.length >= 8, "8+ caracteres")
        marcar(chk2, s.any { it.isUpperCase() }, "1 maiúscula")
        marcar(chk3, s.any { it.isLowerCase() }, "1 minúscula")
        marcar(chk4, s.any { it.isDigit() }, "1 número")
        marcar(chk5, s.any { !it.isLetterOrDigit() }, "1 caractere especial (@ # $ % ...)")
    }

    /**
     * Opaque ARGB colours; toInt() is needed because a hex literal above Int.MAX_VALUE is a Long
     * in Kotlin.
     */
    private fun marcar(tv: TextView, ok: Boolean, texto: String) {
        if (ok) { tv.text = "✅ $texto"; tv.setTextColor(0xFF4CAF50.toInt()) }
        else    { tv.text = "❌ $texto"; tv.setTextColor(0xFF888888.toInt()) }
    }

    private fun cadastrar() {
        val nome   = Mascaras.formatarNome(editNome.text.toString())
        val cpf    = Mascaras.cpfDigitos(editCpf)            // só dígitos
        val whats  = Mascaras.whatsDigitos(editWhats)        // só dígitos
        val email  = editEmail.text.toString().trim()
        val usuarioDigitado = editUsuario.text.toString().trim()
        // An empty user name falls back to the CPF digits, so the form still sends a usuario
        // value.
        val usuario = if (usuarioDigitado.isEmpty()) cpf else usuarioDigitado
        val senha  = editSenha.text.toString()
        val senha2 = editSenha2.text.toString()

        if (nome.isEmpty() || cpf.isEmpty() || senha.isEmpty()) {
            Toast.makeText(this, "Preencha todos os campos obrigatórios", Toast.LENGTH_SHORT).show(); return
        }
        if (nome.length < 3) { Toast.makeText(this, "Nome muito curto", Toast.LENGTH_SHORT).show(); return }

        // ---- validação de CPF ----
        if (!Mascaras.cpfValido(cpf)) {
            Toast.makeText(this, "CPF inválido", Toast.LENGTH_LONG).show()
            editCpf.requestFocus(); return
        }
        // ---- validação WhatsApp ----
        if (whats.isNotEmpty() && whats.length < 10) {
            Toast.makeText(this, "WhatsApp incompleto", Toast.LENGTH_LONG).show()
            editWhats.requestFocus(); return
        }
        // Checked before senhaValida, so a mismatch is reported even when the password would also
        // fail the rules.
        if (senha != senha2) { Toast.makeText(this, "As senhas não conferem", Toast.LENGTH_SHORT).show(); return }
        if (!Mascaras.senhaValida(senha)) {
            Toast.makeText(this, Mascaras.mensagemSenhaInvalida(), Toast.LENGTH_LONG).show(); return
        }

        // Disabled before enqueueing so repeated taps cannot send duplicate registrations; both
        // callbacks re-enable it.
        btnCadastrar.isEnabled = false
        progress.visibility = View.VISIBLE

        val body = FormBody.Builder()
            .add("nome", nome)
            .add("cpf", cpf)
            .add("whatsapp", whats)
            .add("email", email)
            .add("usuario", usuario)
            .add("senha", senha)
            .build()

        val request = Request.Builder()
            .url("$API?acao=cadastrar_passageiro")
            .post(body)
            .build()

        // OkHttp delivers these callbacks on a background thread, so every view change is wrapped
        // in runOnUiThread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    btnCadastrar.isEnabled = true; progress.visibility = View.GONE
                    Toast.makeText(this@CadastroPassageiroActivity, "Erro de conexão", Toast.LENGTH_LONG).show()
                }
            }
            override fun onResponse(call: Call, response: Response) {
                // The body is read inside use and before switching threads, because use closes the
                // response when its block ends; a missing body becomes an empty string.
                response.use { res ->
                    val b = res.body?.string() ?: ""
                    runOnUiThread {
                        btnCadastrar.isEnabled = true; progress.visibility = View.GONE
                        try {
                            // An empty or non-JSON body makes JSONObject throw, which the catch
                            // below reports with the exception message.
                            val json = JSONObject(b)
                            // optBoolean gives false when "sucesso" is absent, so such replies
                            // count as failures; optString falls back to "Erro" when no message is
                            // sent.
                            if (json.optBoolean("sucesso")) {
                                Toast.makeText(this@CadastroPassageiroActivity, "✅ Cadastro realizado! Faça o login.", Toast.LENGTH_LONG).show()
                                // The Toast asks the user to log in, and finish closes this screen
                                // rather than opening a login screen itself.
                                finish()
                            } else {
                                Toast.makeText(this@CadastroPassageiroActivity, json.optString("erro", "Erro"), Toast.LENGTH_LONG).show()
                            }
                        } catch (e: Exception) {
                            Toast.makeText(this@CadastroPassageiroActivity, "Erro: ${e.message}", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        })
    }
}
