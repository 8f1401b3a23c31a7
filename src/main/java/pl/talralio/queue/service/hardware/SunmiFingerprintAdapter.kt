/*
 * Fingerprint adapter that reports itself available but fails every capture and every match with
 * NotImplementedError wrapped in a Result. Callers therefore get a failure value instead of a
 * thrown exception.
 */
package pl.talralio.queue.service.hardware

import android.content.Context

/** Czytnik odcisków Sunmi K2 — typowany stub, operacje zwracają [NotImplementedError]. */
class SunmiFingerprintAdapter(@Suppress("unused") private val ctx: Context) : FingerprintAdapter {
    /**
     * Returns true even though both operations always fail, so availability alone does not mean
     * capture works.
     */
    override val isAvailable: Boolean = true
    override val vendor: String = "sunmi-k2"

    override fun captureTemplate(timeoutMs: Long): Result<ByteArray> =
        Result.failure(NotImplementedError("SunmiFingerprint.captureTemplate"))

    override fun matchTemplate(template: ByteArray, candidates: List<ByteArray>): Result<Int?> =
        Result.failure(NotImplementedError("SunmiFingerprint.matchTemplate"))
}
