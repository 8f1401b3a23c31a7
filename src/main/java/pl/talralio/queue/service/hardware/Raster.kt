/*
 * Holds a 1-bit image as a row-major array of Android colour ints, either black or white.
 */
package pl.talralio.queue.service.hardware

/** Obraz wynikowy 1-bit: piksele czarne lub białe (cienie tworzą „szarość” przez dithering). */
class Raster(
    val szerokosc: Int,
    val wysokosc: Int,
    val piksele: IntArray,
) {
    /** true dla czarnego piksela komórki (x,y). */
    fun czarny(x: Int, y: Int): Boolean = piksele[y * szerokosc + x] == CZERN

    companion object {
        /**
         * czarny compares against exactly this value, so any other colour int counts as not black.
         */
        const val CZERN = android.graphics.Color.BLACK
        const val BIEL = android.graphics.Color.WHITE
    }
}
