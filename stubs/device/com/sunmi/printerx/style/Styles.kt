/*
 * Stand-in for the style builders of the Sunmi PrinterX SDK (a device's SDK): the calls
 * SunmiPrinterAdapter chains, each keeping its value.
 */
package com.sunmi.printerx.style

import com.sunmi.printerx.enums.Align
import com.sunmi.printerx.enums.ErrorLevel

class BaseStyle private constructor() {
    var align = Align.LEFT; private set
    fun setAlign(a: Align) = apply { align = a }
    companion object { @JvmStatic fun getStyle() = BaseStyle() }
}

class TextStyle private constructor() {
    var bold = false; private set
    var textSize = 24; private set
    fun enableBold(b: Boolean) = apply { bold = b }
    fun setTextSize(s: Int) = apply { textSize = s }
    companion object { @JvmStatic fun getStyle() = TextStyle() }
}

class QrStyle private constructor() {
    var align = Align.LEFT; private set
    var dot = 4; private set
    var errorLevel = ErrorLevel.M; private set
    fun setAlign(a: Align) = apply { align = a }
    fun setDot(d: Int) = apply { dot = d }
    fun setErrorLevel(e: ErrorLevel) = apply { errorLevel = e }
    companion object { @JvmStatic fun getStyle() = QrStyle() }
}

class BitmapStyle private constructor() {
    var align = Align.LEFT; private set
    fun setAlign(a: Align) = apply { align = a }
    companion object { @JvmStatic fun getStyle() = BitmapStyle() }
}
