/*
 * Fingerprint contract: capture a template with a timeout, then match it against candidates.
 */
package pl.talralio.queue.service.hardware

interface FingerprintAdapter : HardwareAdapter {
    fun captureTemplate(timeoutMs: Long = 10_000)
        : Result<ByteArray>

    fun matchTemplate(template: ByteArray, candidates: List<ByteArray>)
        : Result<Int?>
}
