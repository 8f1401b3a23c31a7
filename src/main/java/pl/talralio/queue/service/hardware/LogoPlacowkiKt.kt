@file:JvmName("LogoPlacowkiKt")

package pl.talralio.queue.service.hardware

import android.graphics.Bitmap

/** Konwersja rastra na bitmapę ARGB_8888. */
fun Raster.naBitmape(): Bitmap =
    Bitmap.createBitmap(piksele, szerokosc, wysokosc, Bitmap.Config.ARGB_8888)
