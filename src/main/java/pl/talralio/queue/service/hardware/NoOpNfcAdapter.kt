/*
 * NFC adapter with no reader: it is unavailable, and every UID read fails as "nfc".
 */
package pl.talralio.queue.service.hardware

class NoOpNfcAdapter : NfcAdapter {
    override val vendor = "noop"
    override val isAvailable: Boolean get() = false
    override fun readCardUid(timeoutMs: Long): Result<String> = notAvailable("nfc")
}
