/*
 * Stand-in for the device's camera and OCR engine (a device, not rebuilt here): instead of a
 * photographed ID card it hands IdCardOcrActivity the text last given to [podaj] — by a test, or
 * typed into the start program as "ocr <text>".
 */
package pl.talralio.queue.device

import android.content.Context

object SilnikOcr {
    @Volatile private var tekst: String? = null

    /** The text the camera "sees" next. */
    fun podaj(t: String?) { tekst = t }

    /** Text read from the card in front of the camera; fails when nothing is there. */
    fun czytaj(ctx: Context): String = tekst ?: throw IllegalStateException("brak dokumentu przed kamerą")
}
