/*
 * Predicate that keeps only route points whose type is DESTINO.
 */
package br.com.beltenex.rotavapt

internal object DestinoPontoFilter : (MapaActivity.PontoRota) -> Boolean {
    override fun invoke(ponto: MapaActivity.PontoRota) = ponto.tipo == MapaActivity.TipoPonto.DESTINO
}
