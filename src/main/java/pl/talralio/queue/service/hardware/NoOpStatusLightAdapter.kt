/*
 * Status light adapter with no device: setting a colour and flashing both fail as "status_light",
 * ignoring the colour and timings.
 */
package pl.talralio.queue.service.hardware

class NoOpStatusLightAdapter : StatusLightAdapter {
    override val vendor = "noop"
    override val isAvailable: Boolean get() = false
    override fun setColor(color: StatusLightColor): Result<Unit> = notAvailable("status_light")
    override fun flash(color: StatusLightColor, onMs: Int, offMs: Int): Result<Unit> =
        notAvailable("status_light")
}
