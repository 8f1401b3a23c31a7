/*
 * ID card adapter that reports itself available, yet its only read always returns a failed Result
 * carrying NotImplementedError.
 */
package pl.talralio.queue.service.hardware

import android.content.Context

/** Czytnik dowodów Sunmi K2 — stub zachowujący kontrakt [IdCardAdapter]. */
class SunmiIdCardAdapter(@Suppress("unused") private val ctx: Context) : IdCardAdapter {
    override val isAvailable: Boolean = true
    override val vendor: String = "sunmi-k2"

    override fun readIdCard(timeoutMs: Long): Result<IdCardAdapter.IdCardInfo> =
        Result.failure(NotImplementedError("SunmiIdCard.readIdCard"))
}
