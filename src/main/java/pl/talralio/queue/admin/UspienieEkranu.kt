package pl.talralio.queue.admin

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.os.PowerManager
import android.util.Log

/**
 * Uspienie i wybudzenie wyswietlacza.
 *
 * Uspienie leci przez DevicePolicyManager.lockNow() – TYLKO gdy aplikacja jest
 * aktywnym administratorem urzadzenia. Bez admina zostaje nakladka.
 *
 * Wybudzenie bierze wakelock z ACQUIRE_CAUSES_WAKEUP, zwalniany sam po 10 s.
 */
object UspienieEkranu {

    private const val TAG = "UspienieEkranu"

    /** Czy aplikacja jest aktywnym administratorem urzadzenia (warunek lockNow)? */
    fun dostepne(context: Context): Boolean = try {
        dpm(context).isAdminActive(QueueDeviceAdminReceiver.componentName(context))
    } catch (e: Exception) { false }

    /** true = wyswietlacz uspiony; false = brak aktywnego admina albo lockNow
     *  sie nie udalo – wtedy zostaje nakladka. */
    fun uspij(context: Context): Boolean {
        if (!dostepne(context)) {
            Log.w(TAG, "Brak aktywnego administratora urządzenia: zostaje nakładka, podświetlenie świeci")
            return false
        }
        return try {
            dpm(context).lockNow()
            Log.i(TAG, "Wyświetlacz uśpiony (lockNow)")
            true
        } catch (e: Exception) {
            Log.w(TAG, "lockNow nie wyszło: ${e.message}")
            false
        }
    }

    /** Budzi ekran wakelockiem, ktory zwalnia sie sam po timeoutcie. */
    fun obudz(context: Context) {
        try {
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            @Suppress("DEPRECATION")
            val wakeLock = pm.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK or
                    PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "TalraLioQueue:obudz",
            )
            wakeLock.setReferenceCounted(false)
            wakeLock.acquire(10_000L)  // dziesiec sekund i po sprawie
        } catch (e: Exception) {
            Log.w(TAG, "Wybudzenie nie wyszło: ${e.message}")
        }
    }

    private fun dpm(context: Context): DevicePolicyManager =
        context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
}
