/*
 * Contract for a barcode or QR scanner that delivers each result through a Result callback.
 */
package pl.talralio.queue.service.hardware

/** Skaner kodów kreskowych/QR. */
interface ScannerAdapter : HardwareAdapter {
    fun scan(callback: (Result<String>) -> Unit)
}
