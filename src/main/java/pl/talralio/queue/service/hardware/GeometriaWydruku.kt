/*
 * Computes thermal print geometry: printable dot widths for known paper, text sizes scaled from a
 * 384-dot reference, logo dimensions fitted to the print width and template height, and alignment
 * offsets.
 */
package pl.talralio.queue.service.hardware

import kotlin.math.roundToInt

object GeometriaWydruku {
    const val PUNKTY_ODNIESIENIA_ROZMIAROW = 384

    fun punktyDrukowalne(paperWidthMm: Int?): Int? = when (paperWidthMm) {
        58 -> 384
        80 -> 576
        else -> null
    }

    /**
     * The scale is dots over 384: 58 mm gives 1.0, 80 mm gives 1.5, and unknown or null widths
     * give 1.0.
     */
    fun skalaTekstu(paperWidthMm: Int?): Float =
        punktyDrukowalne(paperWidthMm)?.let { it / PUNKTY_ODNIESIENIA_ROZMIAROW.toFloat() }
            ?: 1f

    /** Woyou units at 384 points; scaled only for known wider thermal paper. */
    fun bazowyRozmiarWoyou(s: TextSize): Float = when (s) {
        TextSize.S -> 18f
        TextSize.M -> 24f
        TextSize.L -> 32f
        TextSize.XL -> 48f
        TextSize.XXL -> 64f
        TextSize.XXXL -> 96f
    }

    /**
     * For example, M on 80 mm paper gives 24 × 1.5 = 36.
     */
    fun rozmiarWoyou(s: TextSize, paperWidthMm: Int?): Float =
        (bazowyRozmiarWoyou(s) * skalaTekstu(paperWidthMm)).roundToInt().toFloat()

    fun wymiaryLogo(
        szer: Int,
        wys: Int,
        maxSzer: Int,
        wysokoscZSzablonu: Int,
    ): Pair<Int, Int> {
        require(szer > 0 && wys > 0) { "pusty obraz" }
        require(maxSzer > 0) { "brak szerokości druku" }
        val docelowaWys = wysokoscZSzablonu.coerceAtLeast(1)
        // Fits to the template height first, so 200×100 at height 50 gives 100×50. If that is
        // wider than maxSzer, the width is capped and the height recomputed from the aspect ratio,
        // never above the template height.
        var w = (szer.toLong() * docelowaWys / wys).toInt()
        var h = docelowaWys
        if (w > maxSzer) {
            w = maxSzer
            h = (wys.toLong() * maxSzer / szer).toInt().coerceAtLeast(1)
        }
        return w.coerceAtLeast(1) to h.coerceIn(1, docelowaWys)
    }

    fun przesuniecie(w: Int, pole: Int, align: TextAlign): Int = when (align) {
        TextAlign.LEFT -> 0
        // Content wider than the field clamps the offset to 0.
        TextAlign.CENTER -> maxOf(0, (pole - w) / 2)
        TextAlign.RIGHT -> maxOf(0, pole - w)
    }
}
