/*
 * Draws a square brand tile in code and builds a styled brand caption. The gradient shader is
 * rebuilt only on size changes, so onDraw reuses the two paints and one RectF without allocating.
 * All geometry sits on a 56-unit grid scaled to the view's shorter side.
 */
package pl.talralio.queue.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import kotlin.math.min

/**
 * Znak marki rysowany kodem: kafel z gradientem i trzema białymi paskami.
 */
class ZnakMarki(context: Context) : View(context) {

    private val tlo = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pasek = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() }
    private val prostokat = RectF()

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // The gradient spans the whole view diagonal, not just the drawn square, so in a
        // non-square view part of it falls outside the tile.
        tlo.shader = LinearGradient(
            0f, 0f, w.toFloat(), h.toFloat(),
            0xFFA855F7.toInt(),
            0xFF3B82F6.toInt(),
            Shader.TileMode.CLAMP,
        )
    }

    override fun onDraw(canvas: Canvas) {
        val bok = min(width, height).toFloat()
        // Jednostka siatki 56 x 56
        val j = bok / 56f

        prostokat.set(0f, 0f, bok, bok)
        canvas.drawRoundRect(prostokat, 14f * j, 14f * j, tlo)

        // Each pair is top edge and width in grid units, and every bar is 5 units tall from x =
        // 14, so on a 112 px view j = 2 and the first bar spans x 28 to 84.
        for ((y, w) in listOf(16f to 28f, 25.5f to 20f, 35f to 12f)) {
            prostokat.set(14f * j, y * j, (14f + w) * j, (y + 5f) * j)
            canvas.drawRoundRect(prostokat, 2.5f * j, 2.5f * j, pasek)
        }
    }

    companion object {
        /** Podpis marki: nazwa pogrubiona, "Kolejkomat" i "PRO" w osobnych kolorach. */
        fun podpis(): CharSequence {
            val s = SpannableStringBuilder("system kolejkowy ")
            val nazwa = s.length
            s.append("Kolejkomat")
            val pro = s.length
            s.append("PRO")
            // Offsets taken before each append let the bold span cover name and suffix while each
            // colour span covers one; text appended later stays unstyled because the spans are
            // exclusive.
            s.setSpan(StyleSpan(Typeface.BOLD), nazwa, s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            s.setSpan(ForegroundColorSpan(0xFFE8EDF5.toInt()), nazwa, pro, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            s.setSpan(ForegroundColorSpan(0xFFEC4899.toInt()), pro, s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            s.append(" od ExampleSoft")
            return s
        }
    }
}
