/*
 * Applies Device Owner restrictions and hides a fixed list of packages in one pass, and separately
 * holds screen brightness at the last value the app itself wrote. zaloz takes an admin component
 * that holds the Device Owner role. Each step catches and logs its own failure, so one refused
 * restriction or package does not stop the rest. Brightness is guarded by a content observer from
 * pilnujJasnosci that compares every change with naszaJasnosc. Every brightness write by the app
 * must go through zmienJasnosc so that field stays current and the observer does not revert the
 * app's own change.
 */
package pl.talralio.queue.admin

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.app.admin.SystemUpdatePolicy
import android.content.ComponentName
import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.os.UserManager
import android.provider.Settings
import android.util.Log

/**
 * Blokady systemowe Device Ownera: tryb awaryjny, nośniki fizyczne,
 * transfer plików przez USB, okno aktualizacji systemu, ukrywanie
 * wybranych pakietów i pilnowanie jasności ekranu.
 */
object BlokadyUrzadzenia {

    private const val TAG = "BlokadyUrzadzenia"

    /** Restrykcje, które zakładamy. Jasność ekranu świadomie pominięta. */
    val BLOKADY = listOf(
        UserManager.DISALLOW_SAFE_BOOT,             // tryb awaryjny
        UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA,  // pendrive'y
        UserManager.DISALLOW_USB_FILE_TRANSFER,
    )

    /** Pakiety ukrywane przed użytkownikiem. */
    val UKRYTE_PAKIETY = listOf(
        "com.broadcastinterface",
        "com.android.vending",      // Play Store
        "com.google.android.setupwizard", // kreator pierwszego uruchomienia
        "com.elc.iiyama.oobe",      // ekran powitalny OEM
        "com.harison.adver",
    )

    /**
     * Steps run in this order: add the restrictions, clear the brightness restriction, set the
     * update window, then hide packages and kill their processes; every call sits in its own try,
     * so failures are only logged and later steps still run.
     */
    fun zaloz(context: Context, dpm: DevicePolicyManager, component: ComponentName) {
        for (ograniczenie in BLOKADY) {
            try {
                dpm.addUserRestriction(component, ograniczenie)
            } catch (e: Exception) {
                Log.w(TAG, "Blokada $ograniczenie: ${e.message}")
            }
        }
        // Jasności nie blokujemy — zdejmij ewentualną wcześniejszą restrykcję
        try {
            // Cleared on every call, so a brightness restriction left from earlier is lifted;
            // brightness is instead held by the observer from pilnujJasnosci.
            dpm.clearUserRestriction(component, UserManager.DISALLOW_CONFIG_BRIGHTNESS)
        } catch (_: Exception) {
        }

        // Aktualizacje systemu tylko w oknie 02:00–04:00
        try {
            // Both bounds are minutes from midnight: 120 to 240 lets system updates install only
            // between 02:00 and 04:00 local time.
            dpm.setSystemUpdatePolicy(
                component,
                SystemUpdatePolicy.createWindowedInstallPolicy(OKNO_AKTUALIZACJI_OD, OKNO_AKTUALIZACJI_DO),
            )
        } catch (e: Exception) {
            Log.w(TAG, "Okno aktualizacji systemu: ${e.message}")
        }

        // Ukrywamy wybrane pakiety i zatrzymujemy ich procesy
        for (pakiet in UKRYTE_PAKIETY) {
            try {
                // Hiding is requested only for packages not yet hidden, so repeated calls log
                // nothing new for them, but the kill step below still runs for every listed
                // package on each call.
                if (dpm.isApplicationHidden(component, pakiet).not()) {
                    val ok = dpm.setApplicationHidden(component, pakiet, true)
                    Log.i(TAG, "Ukrywam pakiet $pakiet: $ok")
                }
                // Ukryta apka nie przestaje działać sama — trzeba zabić
                // proces, który już żyje
                val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                // Runs whether the package was hidden just now or earlier; a failure here is
                // caught by the same handler as hiding and logged as not hidden.
                am.killBackgroundProcesses(pakiet)
            } catch (e: Exception) {
                Log.w(TAG, "Nie ukryłem $pakiet: ${e.message}")
            }
        }
    }

    /**
     * Read by zaloz above; a const val in an object can be declared after the code that uses it.
     */
    const val OKNO_AKTUALIZACJI_OD = 120 // 02:00, minuty od północy
    const val OKNO_AKTUALIZACJI_DO = 240 // 04:00

    // ── Pilnowanie jasności ────────────────────────────────────────────
    // Zamiast restrykcji: zmiana jasności spoza aplikacji jest cofana
    // do ostatniej wartości ustawionej przez nas.
    @Volatile private var naszaJasnosc = -1

    /**
     * Returns the raw SCREEN_BRIGHTNESS value, or -1 if it cannot be read; -1 is also the starting
     * naszaJasnosc, and the observer treats any negative value as unknown and does nothing.
     */
    private fun jasnosc(context: Context): Int = try {
        Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS)
    } catch (e: Exception) {
        -1
    }

    /** Każda nasza zmiana jasności przechodzi przez tę bramkę, żeby
     *  obserwator nie pomylił jej ze zmianą spoza aplikacji. */
    @Synchronized
    fun zmienJasnosc(context: Context, zapis: () -> Unit) {
        // zapis runs first and naszaJasnosc is re-read in finally, so even when zapis throws, the
        // field matches what the setting really holds; @Synchronized keeps concurrent callers from
        // interleaving write and read-back.
        try {
            zapis()
        } finally {
            // Reading back, rather than storing the intended value, makes the onChange fired by
            // this very write find teraz equal to nasza and return, so the write is not undone.
            naszaJasnosc = jasnosc(context)
        }
    }

    /**
     * Does nothing unless the app is Device Owner; the brightness current at registration becomes
     * the value defended until the next write through zmienJasnosc.
     */
    fun pilnujJasnosci(context: Context) {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        if (dpm.isDeviceOwnerApp(context.packageName).not()) return
        naszaJasnosc = jasnosc(context)
        val uri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS)
        context.contentResolver.registerContentObserver(
            uri, false,
            object : ContentObserver(Handler(Looper.getMainLooper())) {
                override fun onChange(selfChange: Boolean) {
                    val teraz = jasnosc(context)
                    val nasza = naszaJasnosc
                    // Example: nasza is 120 and someone drags the slider to 200, so teraz is 200
                    // and 120 is written back; the callback from that write then reads 120 and
                    // stops here.
                    if (nasza < 0 || teraz < 0 || teraz == nasza) return
                    Log.i(TAG, "Jasność zmieniona spoza aplikacji ($nasza na $teraz): cofam")
                    // The revert goes through the same gate, so naszaJasnosc is refreshed and the
                    // observer does not fight its own write. A refused write (no right to change
                    // system settings) is only logged and nasza stays the defended value.
                    try {
                        zmienJasnosc(context) {
                            Settings.System.putInt(
                                context.contentResolver, Settings.System.SCREEN_BRIGHTNESS, nasza,
                            )
                        }
                    } catch (e: Exception) {
                        naszaJasnosc = nasza
                        Log.w(TAG, "Nie cofnąłem jasności: ${e.message}")
                    }
                }
            },
        )
    }
}
