/*
 * Keeps the logged-in passenger's id, name, CPF, username and token in a private preferences file.
 * Getters return 0 or an empty string when a value is absent.
 */
package br.com.beltenex.rotavapt

import android.content.Context
import android.content.SharedPreferences

/**
 * Gerencia a sessão do passageiro logado usando SharedPreferences.
 */
class PassageiroSessionManager(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("rota_vapt_passageiro", Context.MODE_PRIVATE)

    /**
     * apply() writes to disk in the background, but later reads through prefs see the new values
     * at once.
     */
    fun salvarLogin(id: Int, nome: String, cpf: String, usuario: String, token: String) {
        prefs.edit()
            .putInt("passageiro_id", id)
            .putString("passageiro_nome", nome)
            .putString("passageiro_cpf", cpf)
            .putString("passageiro_usuario", usuario)
            .putString("passageiro_token", token)
            .putBoolean("logado", true)
            .apply()
    }

    /**
     * The flag and a positive id are both needed, so a login saved with id 0 still counts as
     * logged out.
     */
    fun estaLogado(): Boolean = prefs.getBoolean("logado", false) && getId() > 0

    fun getId(): Int = prefs.getInt("passageiro_id", 0)

    fun getNome(): String = prefs.getString("passageiro_nome", "") ?: ""

    fun getCpf(): String = prefs.getString("passageiro_cpf", "") ?: ""

    fun getUsuario(): String = prefs.getString("passageiro_usuario", "") ?: ""

    fun getToken(): String = prefs.getString("passageiro_token", "") ?: ""

    fun logout() {
        // Removes every key in this preferences file, including the logged-in flag.
        prefs.edit().clear().apply()
    }
}
