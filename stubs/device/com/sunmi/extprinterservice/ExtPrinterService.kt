/*
 * Stand-in for the Sunmi K2 external printer service (a device's SDK): the interface
 * SunmiPrinterAdapter calls, no device behind it.
 */
package com.sunmi.extprinterservice

import android.graphics.Bitmap
import android.os.Binder
import android.os.IBinder

interface ExtPrinterService {
    val printerStatus: Int
    fun printerInit()
    fun setAlignMode(mode: Int)
    fun setFontZoom(width: Int, height: Int)
    fun printText(text: String)
    fun printQrCode(data: String, moduleSize: Int, errorLevel: Int)
    fun printBitmap(bitmap: Bitmap, mode: Int)
    fun lineWrap(n: Int)
    fun cutPaper(mode: Int, distance: Int)
    fun flush()

    abstract class Stub : Binder(), ExtPrinterService {
        companion object {
            @JvmStatic fun asInterface(binder: IBinder?): ExtPrinterService? = binder as? ExtPrinterService
        }
    }
}
