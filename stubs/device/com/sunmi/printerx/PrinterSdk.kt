/*
 * Stand-in for the Sunmi PrinterX SDK (a device's SDK): the members SunmiPrinterAdapter calls.
 * There is no PrinterX printer here, so getPrinter reports no default printer.
 */
package com.sunmi.printerx

import android.content.Context
import android.graphics.Bitmap
import com.sunmi.printerx.enums.DividingLine
import com.sunmi.printerx.style.BaseStyle
import com.sunmi.printerx.style.BitmapStyle
import com.sunmi.printerx.style.QrStyle
import com.sunmi.printerx.style.TextStyle

class PrinterSdk private constructor() {
    interface PrinterListen {
        fun onDefPrinter(printer: Printer?)
        fun onPrinters(printers: MutableList<Printer>?)
    }

    interface LineApi {
        fun initLine(style: BaseStyle)
        fun printText(text: String, style: TextStyle)
        fun printDividingLine(line: DividingLine, height: Int)
        fun printQrCode(data: String, style: QrStyle)
        fun printBitmap(bitmap: Bitmap, style: BitmapStyle)
        fun autoOut()
    }

    abstract class Printer {
        abstract fun lineApi(): LineApi?
    }

    fun getPrinter(ctx: Context, listen: PrinterListen) {
        listen.onDefPrinter(null)
        listen.onPrinters(mutableListOf())
    }

    companion object {
        private val instance = PrinterSdk()
        @JvmStatic fun getInstance(): PrinterSdk = instance
    }
}
