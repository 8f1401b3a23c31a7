/*
 * Builds a JSON object of hardware capability flags without touching any hardware. It asks
 * PackageManager whether known vendor services or scanner activities resolve, and which standard
 * system features are present. probe goes through the service table first, then the scanner
 * actions, then derives the cash drawer flag from has_printer, so has_printer must already be
 * written by then. The two private extensions turn any lookup exception into false.
 */
package pl.talralio.queue.service.hardware

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import org.json.JSONObject

/**
 * HardwareProbe — skan dostępnych capabilities przez PackageManager, bez
 * wykonywania żadnych operacji sprzętowych.
 */
object HardwareProbe {
    private const val TAG = "HardwareProbe"

    private data class ServiceTarget(val packageName: String, val action: String)

    /** Mapping flaga → lista hint-targets (OR semantics: jedno trafienie = flag true). */
    private val SUNMI_SERVICE_TARGETS: Map<String, List<ServiceTarget>> = mapOf(
        "has_printer" to listOf(
            ServiceTarget("com.sunmi.extprinterservice", "com.sunmi.extprinterservice.PrinterService"),
            ServiceTarget("woyou.aidlservice.jiuiv5", "woyou.aidlservice.jiuiv5.IWoyouService"),
        ),
        "has_id_card" to listOf(
            ServiceTarget("com.sunmi.idcardservice", "com.sunmi.idcard"),
        ),
        "has_mifare" to listOf(
            ServiceTarget("com.sunmi.mifarecard", "com.sunmi.MifareCardService"),
        ),
        "has_status_light" to listOf(
            ServiceTarget("com.sunmi.statuslampmanager", "com.sunmi.statuslamp.service"),
        ),
        "has_fingerprint" to listOf(
            ServiceTarget("com.sunmi.fingerprintservice", "com.sunmi.fingerprint.service"),
        ),
    )

    /** Activity-level hints (skaner czytniki). */
    private val SUNMI_SCANNER_ACTIONS = listOf("com.summi.scan", "com.sunmi.scanner.qrscanner")

    /**
     * Returns a new object on each call, with boolean flags plus two underscore-prefixed string
     * keys that hold the device manufacturer and model.
     */
    fun probe(ctx: Context): JSONObject {
        val pm = ctx.packageManager
        val out = JSONObject()

        for ((key, targets) in SUNMI_SERVICE_TARGETS) {
            // any stops at the first target that resolves, so has_printer is true even if only the
            // second printer target has a matching service.
            out.put(key, targets.any { pm.hasService(it.packageName, it.action) })
        }
        out.put("has_scanner", SUNMI_SCANNER_ACTIONS.any { pm.hasActivity(it) })

        // Szuflada zakładana razem z drukarką.
        out.put("has_cash_drawer", out.optBoolean("has_printer", false))
        // Capabilities ze standardowego PackageManager (bez Sunmi SDK).
        out.put("has_nfc", pm.hasSystemFeature(PackageManager.FEATURE_NFC))
        out.put("has_touch", pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN))
        out.put("has_speaker", pm.hasSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT))
        // brightness — zawsze = true.
        out.put("has_brightness", true)

        // Producent i model urządzenia.
        out.put("_manufacturer", Build.MANUFACTURER)
        out.put("_model", Build.MODEL)

        /**
         * Logs the whole result at info level, including the manufacturer and model strings.
         */
        Log.i(TAG, "Probe result: $out")
        return out
    }

    /**
     * The intent is pinned to pkg, so only a service in that package counts; an exception is
     * logged and read as absent.
     */
    private fun PackageManager.hasService(pkg: String, action: String): Boolean = try {
        val intent = Intent(action).setPackage(pkg)
        queryIntentServices(intent, 0).isNotEmpty()
    } catch (e: Exception) {
        Log.w(TAG, "hasService($pkg,$action) failed: ${e.message}")
        false
    }

    /**
     * No package is set, so an activity in any package that handles the action counts; failures
     * are not logged.
     */
    private fun PackageManager.hasActivity(action: String): Boolean = try {
        queryIntentActivities(Intent(action), 0).isNotEmpty()
    } catch (_: Exception) {
        false
    }
}
