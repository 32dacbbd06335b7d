/*
 * Draws a face outline, made of one central oval and two ear ovals, scaled to the view and colored
 * by progresso. Each assignment to progresso calls invalidate, so the next onDraw picks the color
 * again. Both Paint objects are built once and reused on every draw. Each shape is stroked twice:
 * first with the wider translucent paint as a shadow, then with the thinner colored paint on top.
 */
package br.com.beltenex.rotavapt

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.math.min

class FaceMaskView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    /**
     * Not clamped, so any value below 40, including negatives, falls to the last color branch.
     */
    var progresso: Int = 0; set(v) { field = v; invalidate() }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 10f; strokeCap = Paint.Cap.ROUND
    }
    private val paintSombra = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 16f; strokeCap = Paint.Cap.ROUND
        color = Color.parseColor("#50000000")
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val w = width.toFloat(); val h = height.toFloat()
        val cx = w / 2f; val cy = h / 2f

        // Thresholds are tested from highest down, so progresso 85 fails the first test and
        // matches the second.
        val cor = when {
            progresso >= 100 -> Color.parseColor("#4CAF50")
            progresso >= 70  -> Color.parseColor("#FFC107")
            progresso >= 40  -> Color.parseColor("#FF9800")
            else             -> Color.parseColor("#E63946")
        }
        paint.color = cor

        // Shapes are laid out for a 400-unit square. For an 800x600 view escala is 1.5, which
        // gives a face rect 360 wide and 480 tall.
        val escala = min(w, h) / 400f

        val rostoLargura = 120 * escala
        val rostoAltura  = 160 * escala
        val orelhaLargura = 35 * escala
        val orelhaAltura  = 70 * escala

        // rosto oval
        val rosto = RectF(
            cx - rostoLargura, cy - rostoAltura,
            cx + rostoLargura, cy + rostoAltura
        )

        // orelha esquerda
        val orelhaEsq = RectF(
            cx - rostoLargura - orelhaLargura + 15 * escala, cy - orelhaAltura,
            cx - rostoLargura + 25 * escala, cy + orelhaAltura
        )

        // orelha direita
        val orelhaDir = RectF(
            cx + rostoLargura - 25 * escala, cy - orelhaAltura,
            cx + rostoLargura + orelhaLargura - 15 * escala, cy + orelhaAltura
        )

        // desenha sombra
        canvas.drawOval(rosto, paintSombra)
        canvas.drawOval(orelhaEsq, paintSombra)
        canvas.drawOval(orelhaDir, paintSombra)

        // desenha contorno colorido
        canvas.drawOval(rosto, paint)
        canvas.drawOval(orelhaEsq, paint)
        canvas.drawOval(orelhaDir, paint)
    }
}
