/*
 * Stores named places in private SharedPreferences, one JSON string per place, keyed by the
 * lowercased nickname. salvar writes an entry, obter reads and parses it, remover deletes it, and
 * the two tem checks call obter with fixed keys.
 */
package br.com.beltenex.rotavapt

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

class LocaisSalvos(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("rota_vapt_locais", Context.MODE_PRIVATE)

    data class Local(val apelido: String, val endereco: String, val lat: Double, val lon: Double)

    fun salvar(apelido: String, endereco: String, lat: Double, lon: Double) {
        val json = JSONObject().apply {
            put("apelido", apelido)
            put("endereco", endereco)
            put("lat", lat)
            put("lon", lon)
        }
        // Keys are lowercased, so saving "Casa" and then "CASA" overwrites one entry, while the
        // stored apelido keeps the casing of the last save.
        prefs.edit().putString(apelido.lowercase(), json.toString()).apply()
    }

    fun obter(apelido: String): Local? {
        val raw = prefs.getString(apelido.lowercase(), null) ?: return null
        // Missing fields or unparseable JSON also give null, the same as an absent key.
        return try {
            val j = JSONObject(raw)
            Local(j.getString("apelido"), j.getString("endereco"), j.getDouble("lat"), j.getDouble("lon"))
        } catch (e: Exception) { null }
    }

    fun remover(apelido: String) {
        prefs.edit().remove(apelido.lowercase()).apply()
    }

    fun temCasa() = obter("casa") != null
    fun temTrabalho() = obter("trabalho") != null
}
