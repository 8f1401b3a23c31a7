/*
 * Status light adapter whose setColor and flash both return a failed Result with
 * NotImplementedError, whatever colour or timing is passed.
 */
package pl.talralio.queue.service.hardware

import android.content.Context

/** Lampka statusu Sunmi — stub, operacje zwracają [NotImplementedError]. */
class SunmiStatusLightAdapter(@Suppress("unused") private val ctx: Context) : StatusLightAdapter {
    /**
     * Reports itself available under the sunmi-k2 vendor even though every light operation fails.
     */
    override val isAvailable: Boolean = true
    override val vendor: String = "sunmi-k2"
    override fun setColor(color: StatusLightColor): Result<Unit> =
        Result.failure(NotImplementedError("SunmiStatusLight.setColor"))
    override fun flash(color: StatusLightColor, onMs: Int, offMs: Int): Result<Unit> =
        Result.failure(NotImplementedError("SunmiStatusLight.flash"))
}
