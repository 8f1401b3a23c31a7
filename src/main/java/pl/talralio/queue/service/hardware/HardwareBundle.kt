/*
 * Holds one adapter for each of the six subsystems. summary renders them as one log line of
 * name=vendor(isAvailable) entries separated by spaces.
 */
package pl.talralio.queue.service.hardware

/**
 * Aggregate of all 6 capability adapters, built by [AdapterFactory].
 */
data class HardwareBundle(
    val printer: PrinterAdapter,
    val scanner: ScannerAdapter,
    val nfc: NfcAdapter,
    val idCard: IdCardAdapter,
    val statusLight: StatusLightAdapter,
    val fingerprint: FingerprintAdapter,
) {
    /** Single-line summary for logging. */
    fun summary(): String = buildString {
        append("printer=${printer.vendor}(${printer.isAvailable}) ")
        append("scanner=${scanner.vendor}(${scanner.isAvailable}) ")
        append("nfc=${nfc.vendor}(${nfc.isAvailable}) ")
        append("idCard=${idCard.vendor}(${idCard.isAvailable}) ")
        append("statusLight=${statusLight.vendor}(${statusLight.isAvailable}) ")
        // The last entry has no trailing space.
        append("fingerprint=${fingerprint.vendor}(${fingerprint.isAvailable})")
    }
}
