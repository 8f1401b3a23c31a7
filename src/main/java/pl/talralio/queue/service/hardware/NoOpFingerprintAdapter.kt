/*
 * Fingerprint adapter for devices without a reader: isAvailable is false, and both capture and
 * matching ignore their arguments and return a failure tagged "fingerprint".
 */
package pl.talralio.queue.service.hardware

class NoOpFingerprintAdapter : FingerprintAdapter {
    override val vendor = "noop"
    override val isAvailable: Boolean get() = false
    override fun captureTemplate(timeoutMs: Long): Result<ByteArray> =
        notAvailable("fingerprint")
    override fun matchTemplate(
        template: ByteArray,
        candidates: List<ByteArray>,
    ): Result<Int?> = notAvailable("fingerprint")
}
