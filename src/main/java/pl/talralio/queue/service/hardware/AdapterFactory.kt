/*
 * Builds a HardwareBundle from a capabilities JSON object. For each subsystem it picks either a
 * Sunmi adapter or a no-op adapter, then logs the bundle summary.
 */
package pl.talralio.queue.service.hardware

import android.content.Context
import android.util.Log
import org.json.JSONObject

/**
 * Picks an adapter for each subsystem from the capability flags:
 * a Sunmi adapter when the flag is set, a no-op adapter otherwise.
 * NFC always gets a no-op adapter.
 */
object AdapterFactory {

    private const val TAG = "AdapterFactory"

    fun create(ctx: Context, capabilities: JSONObject): HardwareBundle {
        // optBoolean reads a missing flag as false, so an absent key selects the no-op adapter.
        // For example, {"has_printer":true} alone gives a Sunmi printer and no-op adapters
        // everywhere else.
        val printer = if (capabilities.optBoolean("has_printer"))
            SunmiPrinterAdapter(ctx) else NoOpPrinterAdapter()

        val scanner = if (capabilities.optBoolean("has_scanner"))
            SunmiScannerAdapter(ctx) else NoOpScannerAdapter()

        // No NFC adapter is wired; the capability flag is not consulted.
        val nfc: NfcAdapter = NoOpNfcAdapter()

        val idCard: IdCardAdapter = if (capabilities.optBoolean("has_id_card"))
            SunmiIdCardAdapter(ctx) else NoOpIdCardAdapter()

        val statusLight = if (capabilities.optBoolean("has_status_light"))
            SunmiStatusLightAdapter(ctx) else NoOpStatusLightAdapter()

        val fingerprint: FingerprintAdapter = if (capabilities.optBoolean("has_fingerprint"))
            SunmiFingerprintAdapter(ctx) else NoOpFingerprintAdapter()

        return HardwareBundle(
            printer = printer,
            scanner = scanner,
            nfc = nfc,
            idCard = idCard,
            statusLight = statusLight,
            fingerprint = fingerprint,
        ).also {
            // The summary shows each adapter's vendor and isAvailable, so the log records which
            // fallbacks were chosen.
            Log.i(TAG, "HardwareBundle: ${it.summary()}")
        }
    }
}
