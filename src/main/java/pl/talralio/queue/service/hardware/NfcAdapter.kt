/*
 * Capability for reading an NFC card's UID as a Result, with a bounded wait.
 */
package pl.talralio.queue.service.hardware

interface NfcAdapter : HardwareAdapter {
    /** Reads the card UID, waiting at most [timeoutMs] ms. */
    fun readCardUid(timeoutMs: Long = 5_000): Result<String>
}
