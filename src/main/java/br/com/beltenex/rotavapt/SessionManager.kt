package br.com.beltenex.rotavapt

import android.content.Context
import android.content.SharedPreferences

/**
 * Gerencia a sessão do motorista logado.
 * A sessão é válida por 12 horas.
 */
class SessionManager(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("rota_vapt_session", Context.MODE_PRIVATE)

    companion object {
        // 12 horas em milissegundos
        private const val VALIDADE_MS = 12 * 60 * 60 * 1000L
    }

    /**
     * Each new login resets face validation to false and restarts the 12 h window from now.
     */
    fun salvarLogin(id: Int, nome: String, cpf: String, usuario: String, token: String) {
        prefs.edit()
            .putInt("motorista_id", id)
            .putString("motorista_nome", nome)
            .putString("motorista_cpf", cpf)
            .putString("motorista_usuario", usuario)
            .putString("token", token)
            .putBoolean("logado", true)
            .putBoolean("face_validada", false)
            .putLong("login_em", System.currentTimeMillis())
            .apply()
    }

    fun marcarFaceValidada() {
        prefs.edit().putBoolean("face_validada", true).apply()
    }

    fun faceValidada(): Boolean = prefs.getBoolean("face_validada", false)

    /**
     * Verifica se o motorista está logado E se a sessão ainda é válida (< 12h).
     * Sessão expirada limpa os dados e retorna false.
     */
    fun estaLogado(): Boolean {
        if (!prefs.getBoolean("logado", false)) return false
        val id = prefs.getInt("motorista_id", 0)
        if (id <= 0) return false
        val loginEm = prefs.getLong("login_em", 0L)
        // A login saved without a timestamp counts as logged in and never expires.
        if (loginEm <= 0L) return true  // sessão sem timestamp

        val agora = System.currentTimeMillis()
        // The check is strict, so a session exactly 43,200,000 ms old is still valid.
        if (agora - loginEm > VALIDADE_MS) {
            // Sessão expirou: desloga.
            logout()
            return false
        }
        return true
    }

    /** Retorna true se há um motorista salvo mas a sessão expirou. */
    fun sessaoExpirada(): Boolean {
        // Neither checks "logado" nor clears anything, so call this before estaLogado(), whose
        // logout() wipes the id this needs.
        val id = prefs.getInt("motorista_id", 0)
        if (id <= 0) return false
        val loginEm = prefs.getLong("login_em", 0L)
        if (loginEm <= 0L) return false
        return System.currentTimeMillis() - loginEm > VALIDADE_MS
    }

    val id: Int get() = prefs.getInt("motorista_id", 0)
    val nome: String get() = prefs.getString("motorista_nome", "") ?: ""
    fun getCpf(): String = prefs.getString("motorista_cpf", "") ?: ""
    fun getUsuario(): String = prefs.getString("motorista_usuario", "") ?: ""
    fun getToken(): String = prefs.getString("token", "") ?: ""

    fun logout() {
        // clear() drops every key in this file, including tem_face_cadastrada.
        prefs.edit().clear().apply()
    }

    fun temFaceCadastrada(): Boolean = prefs.getBoolean("tem_face_cadastrada", false)
    fun marcarTemFace() { prefs.edit().putBoolean("tem_face_cadastrada", true).apply() }
}
