/*
 * Scanner adapter with no device: scan calls the callback once, synchronously, with a "scanner"
 * failure.
 */
package pl.talralio.queue.service.hardware

class NoOpScannerAdapter : ScannerAdapter {
    override val vendor = "noop"
    override val isAvailable: Boolean get() = false
    override fun scan(callback: (Result<String>) -> Unit) {
        callback(notAvailable("scanner"))
    }
}
