/*
 * Forwards a click on a suggestion view to the activity, passing along the latitude, longitude and
 * address fixed when the listener was built.
 */
package br.com.beltenex.rotavapt

import android.view.View

class MapaActivityOnClickListener(
    private val activity: MapaActivity,
    private val latitude: Double,
    private val longitude: Double,
    private val endereco: String
) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.aoClicarSugestao(latitude, longitude, endereco)
    }
}
