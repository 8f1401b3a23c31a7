/*
 * Contract for a status light that shows a colour either steadily or flashing with given on and
 * off times in milliseconds.
 */
package pl.talralio.queue.service.hardware

/** Lampka statusu: kolor stały lub miganie. */
interface StatusLightAdapter : HardwareAdapter {
    fun setColor(color: StatusLightColor): Result<Unit>
    fun flash(color: StatusLightColor, onMs: Int, offMs: Int): Result<Unit>
}
