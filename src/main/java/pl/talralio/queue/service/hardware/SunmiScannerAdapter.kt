/*
 * Scanner adapter that answers each scan at once with a failed Result carrying
 * NotImplementedError.
 */
package pl.talralio.queue.service.hardware

import android.content.Context

/** Skaner Sunmi K2 — stub; callback dostaje od razu [NotImplementedError]. */
class SunmiScannerAdapter(@Suppress("unused") private val ctx: Context) : ScannerAdapter {
    override val isAvailable: Boolean = true
    override val vendor: String = "sunmi-k2"

    override fun scan(callback: (Result<String>) -> Unit) {
        // The callback runs on the caller's thread before scan returns, so callers must not expect
        // it to arrive later.
        callback(Result.failure(NotImplementedError("SunmiScanner.scan")))
    }
}
