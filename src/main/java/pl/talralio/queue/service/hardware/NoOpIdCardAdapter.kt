/*
 * ID-card adapter with no reader: it is unavailable, and every read fails as "id_card", whatever
 * the timeout.
 */
package pl.talralio.queue.service.hardware

class NoOpIdCardAdapter : IdCardAdapter {
    override val vendor = "noop"
    override val isAvailable: Boolean get() = false
    override fun readIdCard(timeoutMs: Long): Result<IdCardAdapter.IdCardInfo> =
        notAvailable("id_card")
}
