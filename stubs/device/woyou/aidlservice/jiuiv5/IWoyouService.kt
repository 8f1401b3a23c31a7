/*
 * Stand-in for the Sunmi IWoyou printer service (a device's SDK, not served by any registry):
 * only the members SunmiPrinterAdapter calls. [Drukarka] is a printer in memory that keeps what
 * it is sent, so a printed ticket can be read back.
 */
package woyou.aidlservice.jiuiv5

import android.graphics.Bitmap
import android.os.Binder
import android.os.IBinder

interface IWoyouService {
    fun updatePrinterState(): Int
    fun enterPrinterBuffer(clean: Boolean)
    fun exitPrinterBuffer(commit: Boolean)
    fun exitPrinterBufferWithCallback(commit: Boolean, callback: ICallback?)
    fun setAlignment(alignment: Int, callback: ICallback?)
    fun setFontSize(fontSize: Float, callback: ICallback?)
    fun sendRAWData(data: ByteArray, callback: ICallback?)
    fun printText(text: String, callback: ICallback?)
    fun printQRCode(data: String, moduleSize: Int, errorLevel: Int, callback: ICallback?)
    fun printBitmap(bitmap: Bitmap, callback: ICallback?)
    fun lineWrap(n: Int, callback: ICallback?)
    fun cutPaper(callback: ICallback?)

    abstract class Stub : Binder(), IWoyouService {
        companion object {
            /**
             * asInterface only casts here; the AIDL-generated one wraps a binder from another
             * process in a proxy, but here any binder that is not itself an IWoyouService gives
             * null.
             */
            @JvmStatic fun asInterface(binder: IBinder?): IWoyouService? = binder as? IWoyouService
        }
    }

    /** A printer in memory; [kodStanu] is what updatePrinterState reports (1 = ready). */
    class Drukarka(@Volatile var kodStanu: Int = 1) : Stub() {
        data class Linia(val tekst: String, val wyrownanie: Int, val rozmiar: Float, val pogrubienie: Boolean)
        data class Qr(val tresc: String, val modul: Int)

        val linie = mutableListOf<Linia>()
        val kody = mutableListOf<Qr>()
        /** Width × height of each bitmap printed. */
        val obrazy = mutableListOf<Pair<Int, Int>>()
        var wysuniecia = 0
        var ciecia = 0
        private var wyrownanie = 0
        private var rozmiar = 24f
        private var pogrubienie = false
        private var bufor = false

        override fun updatePrinterState() = kodStanu
        /**
         * The clean and commit flags are ignored and nothing is held back: every command is
         * recorded as it arrives. The real service buffers output until exitPrinterBuffer commits
         * it.
         */
        override fun enterPrinterBuffer(clean: Boolean) { bufor = true }
        override fun exitPrinterBuffer(commit: Boolean) { bufor = false }
        override fun exitPrinterBufferWithCallback(commit: Boolean, callback: ICallback?) {
            bufor = false
            callback?.onPrintResult(if (kodStanu == 1) 0 else kodStanu, null)
        }
        override fun setAlignment(alignment: Int, callback: ICallback?) { wyrownanie = alignment; callback?.onRunResult(true) }
        override fun setFontSize(fontSize: Float, callback: ICallback?) { rozmiar = fontSize; callback?.onRunResult(true) }
        override fun sendRAWData(data: ByteArray, callback: ICallback?) {
            // ESC E n: bold on/off
            if (data.size == 3 && data[0] == 0x1B.toByte() && data[1] == 0x45.toByte()) pogrubienie = data[2].toInt() != 0
            callback?.onRunResult(true)
        }
        override fun printText(text: String, callback: ICallback?) {
            text.split("\n").dropLast(1).forEach { linie += Linia(it, wyrownanie, rozmiar, pogrubienie) }
            callback?.onRunResult(true)
        }
        override fun printQRCode(data: String, moduleSize: Int, errorLevel: Int, callback: ICallback?) {
            kody += Qr(data, moduleSize); callback?.onRunResult(true)
        }
        override fun printBitmap(bitmap: Bitmap, callback: ICallback?) {
            obrazy += bitmap.width to bitmap.height; callback?.onRunResult(true)
        }
        override fun lineWrap(n: Int, callback: ICallback?) { wysuniecia += n; callback?.onRunResult(true) }
        override fun cutPaper(callback: ICallback?) { ciecia++; callback?.onRunResult(true) }
    }
}
