/*
 * Provides input masks, text normalization and validation for form fields. Each masking function
 * attaches a TextWatcher that strips non-digits and caps the digit count. It then rebuilds the
 * formatted text and writes it back with the cursor at the end. A flag in each watcher stops that
 * write-back from running the watcher again. The digit helpers and cpfValido strip formatting
 * themselves, so they accept masked or plain input.
 */
package br.com.beltenex.rotavapt

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Utilitários de máscara, normalização e validação para campos de formulário.
 */
object Mascaras {

    // Preposições brasileiras que permanecem em minúscula
    private val PREPOSICOES = setOf("de", "da", "do", "das", "dos", "e", "em", "no", "na", "nos", "nas", "com", "sem", "por", "para", "a", "o", "as", "os")

    // ---- Nome Próprio ----

    /**
     * Formata texto como nome próprio brasileiro.
     */
    fun formatarNome(texto: String): String {
        if (texto.isBlank()) return ""
        // Runs of whitespace collapse to one space. Each word is lowercased, and every word not in
        // PREPOSICOES is then capitalized. For example, "  maria  DA silva" gives "Maria da
        // Silva". A leading preposition also stays lowercase, so "da silva" gives "da Silva".
        return texto.trim()
            .split("\\s+".toRegex())
            .map { palavra ->
                val lower = palavra.lowercase()
                when {
                    lower in PREPOSICOES -> lower
                    lower.isEmpty() -> lower
                    else -> lower.replaceFirstChar {
                        if (it.isLowerCase()) it.titlecase() else it.toString()
                    }
                }
            }
            .joinToString(" ")
    }

    /**
     * Aplica formatação de nome ao perder foco do EditText.
     */
    fun aplicarNomeAoPerderFoco(edit: EditText) {
        edit.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                val atual = edit.text.toString()
                val formatado = formatarNome(atual)
                // The field is rewritten only when formatting changed it, so an already formatted
                // name keeps its text and cursor.
                if (formatado != atual) {
                    edit.setText(formatado)
                    edit.setSelection(formatado.length)
                }
            }
        }
    }

    // ---- CPF ----

    /**
     * Aplica máscara de CPF em tempo real: 000.000.000-00
     */
    fun aplicarMascaraCpf(edit: EditText) {
        edit.addTextChangedListener(object : TextWatcher {
            private var atualizando = false
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                // setText below fires afterTextChanged again, and this flag makes that nested call
                // return at once.
                if (atualizando) return
                atualizando = true
                // Digits past the eleventh are dropped. "12345678901" gives "123.456.789-01", and
                // a partial "12345" gives "123.45".
                val digits = s?.toString()?.replace(Regex("\\D"), "")?.take(11) ?: ""
                val fmt = buildString {
                    append(digits.take(3))
                    if (digits.length > 3)  append(".").append(digits.substring(3, minOf(6, digits.length)))
                    if (digits.length > 6)  append(".").append(digits.substring(6, minOf(9, digits.length)))
                    if (digits.length > 9)  append("-").append(digits.substring(9, minOf(11, digits.length)))
                }
                edit.setText(fmt)
                edit.setSelection(fmt.length)
                atualizando = false
            }
        })
    }

    /**
     * Returns only the digits, which is the form cpfValido and storage expect.
     */
    fun cpfDigitos(edit: EditText): String =
        edit.text.toString().replace(Regex("\\D"), "")

    fun cpfValido(cpf: String): Boolean {
        val d = cpf.replace(Regex("\\D"), "")
        // Repeated-digit numbers such as 111.111.111-11 pass the checksum arithmetic, so they are
        // rejected here.
        if (d.length != 11 || d.all { it == d[0] }) return false
        return try {
            val nums = d.map { it.toString().toInt() }
            var soma1 = 0
            // The first check digit comes from weights 10 down to 2 on the first nine digits;
            // (sum*10)%11, with 10 mapped to 0. For 111.444.777-35 the sum is 162, and 1620%11 = 3
            // matches the tenth digit.
            for (i in 0..8) soma1 += nums[i] * (10 - i)
            var r1 = (soma1 * 10) % 11; if (r1 == 10) r1 = 0
            if (r1 != nums[9]) return false
            var soma2 = 0
            // The second check digit uses weights 11 down to 2 on the first ten digits. For the
            // same example the sum is 204, and 2040%11 = 5 matches the last digit.
            for (i in 0..9) soma2 += nums[i] * (11 - i)
            var r2 = (soma2 * 10) % 11; if (r2 == 10) r2 = 0
            r2 == nums[10]
        } catch (e: Exception) { false }
    }

    // ---- WhatsApp ----

    /**
     * Aplica máscara de WhatsApp em tempo real: (00) 00000-0000
     */
    fun aplicarMascaraWhats(edit: EditText) {
        edit.addTextChangedListener(object : TextWatcher {
            private var atualizando = false
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                if (atualizando) return
                atualizando = true
                val digits = s?.toString()?.replace(Regex("\\D"), "")?.take(11) ?: ""
                val fmt = buildString {
                    // At most 11 digits are kept. "11987654321" gives "(11) 98765-4321", "119"
                    // gives "(11) 9" and "1" gives "(1". Ten digits split as 5+3, so "1198765432"
                    // gives "(11) 98765-432".
                    if (digits.isNotEmpty()) {
                        append("(").append(digits.take(2))
                        if (digits.length >= 3) append(") ")
                        if (digits.length > 2) {
                            val resto = digits.substring(2)
                            if (resto.length <= 5) append(resto)
                            else append(resto.take(5)).append("-").append(resto.substring(5))
                        }
                    }
                }
                edit.setText(fmt)
                edit.setSelection(fmt.length)
                atualizando = false
            }
        })
    }

    fun whatsDigitos(edit: EditText): String =
        edit.text.toString().replace(Regex("\\D"), "")

    // ---- Senha ----

    /**
     * Valida força de senha: mín. 8 chars, 1 maiúscula, 1 minúscula, 1 número, 1 especial.
     */
    fun senhaValida(s: String): Boolean =
        s.length >= 8 &&
        s.any { it.isUpperCase() } &&
        s.any { it.isLowerCase() } &&
        s.any { it.isDigit() } &&
        s.any { !it.isLetterOrDigit() }

    /**
     * Describes the rules checked by senhaValida, where any character that is neither letter nor
     * digit counts as special.
     */
    fun mensagemSenhaInvalida(): String =
        "Senha deve ter 8+ caracteres, 1 maiúscula, 1 minúscula, 1 número e 1 caractere especial (@ # $ % ...)"

    // ---- Data (DD/MM/YYYY) ----

    fun aplicarMascaraData(edit: EditText) {
        edit.addTextChangedListener(object : TextWatcher {
            private var atualizando = false
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                if (atualizando) return
                atualizando = true
                // Formats up to 8 digits, with no check on day or month ranges. For example,
                // "25122024" gives "25/12/2024" and "2512" gives "25/12".
                val digits = s?.toString()?.replace(Regex("\\D"), "")?.take(8) ?: ""
                val fmt = buildString {
                    append(digits.take(2))
                    if (digits.length > 2) append("/").append(digits.substring(2, minOf(4, digits.length)))
                    if (digits.length > 4) append("/").append(digits.substring(4, minOf(8, digits.length)))
                }
                edit.setText(fmt)
                edit.setSelection(fmt.length)
                atualizando = false
            }
        })
    }
}
