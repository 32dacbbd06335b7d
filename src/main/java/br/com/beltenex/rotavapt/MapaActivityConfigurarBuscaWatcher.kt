/*
 * Debounces edits in the search field so that only a pause in typing starts an address lookup.
 * Each change cancels the pending Runnable and schedules a new one 600 ms later. The shared Ref
 * carries that pending Runnable from one call to the next, and it shares the handler's queue.
 */
package br.com.beltenex.rotavapt

import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import kotlin.jvm.internal.Ref

class MapaActivityConfigurarBuscaWatcher(
    private val debounce: Ref.ObjectRef<Runnable?>,
    private val handler: Handler,
    private val activity: MapaActivity
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    
    override fun afterTextChanged(s: Editable?) {
        debounce.element?.let { handler.removeCallbacks(it) }
        debounce.element = Runnable { buscarTermo(s) }
        handler.postDelayed(debounce.element!!, 600)
    }
    
    private fun buscarTermo(s: Editable?) {
        val termo = s?.toString()?.trim() ?: ""
        // Terms shorter than three characters after trimming hide the suggestion card and start no
        // search.
        if (termo.length >= 3) {
            activity.buscarEndereco(termo)
        } else {
            activity.cardSugestoes?.visibility = View.GONE
        }
    }
}
