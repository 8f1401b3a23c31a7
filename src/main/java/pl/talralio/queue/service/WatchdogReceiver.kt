/*
 * Runs a self-renewing five-minute alarm that checks whether HardwareService is among the running
 * services. For a device owner it also checks whether lock-task mode is off. When either check
 * fails, it brings KioskActivity forward. schedule arms the alarm, and each onReceive first
 * re-arms it, then decides through the companion helpers, which take plain values and need no
 * Context.
 */
package pl.talralio.queue.service

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import pl.talralio.queue.ui.KioskActivity

/**
 * Watchdog — podnosi KioskActivity, gdy usługa [HardwareService] nie działa
 * albo gdy aplikacja jest właścicielem urządzenia, a kiosk nie jest w trybie lock-task.
 *
 * Harmonogram przez AlarmManager (exact-while-idle). Kolejne wywołanie
 * planowane jest w [onReceive], więc pętla trwa dalej.
 */
class WatchdogReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Re-arming first keeps the loop alive even if the checks or the launch below throw.
        schedule(context)  // przedłuż pętlę

        val uslugaZyje = isHardwareServiceRunning(context)
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Service running, device owner and LOCK_TASK_MODE_NONE give true. Service running and not
        // device owner give false, whatever the lock state.
        if (trzebaPodniesc(uslugaZyje, Capabilities.isDeviceOwner(context), am.lockTaskModeState)) {
            Log.i(
                TAG,
                "Watchdog: usługa żyje=$uslugaZyje, blokada kiosku=${am.lockTaskModeState}: " +
                    "podnoszę KioskActivity",
            )
            try {
                // CLEAR_TOP closes activities stacked above an existing KioskActivity in its task
                // instead of leaving them over it.
                context.startActivity(
                    Intent(context, KioskActivity::class.java).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP,
                    ),
                )
            } catch (e: Exception) {
                // Następny alarm ponowi próbę.
                Log.w(TAG, "Watchdog launch failed: ${e.message}")
            }
        } else {
            Log.d(TAG, "Watchdog: HardwareService alive")
        }
    }

    private fun isHardwareServiceRunning(ctx: Context): Boolean {
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Matches by class name only. An empty service list reads as not running.
        return am.getRunningServices(Integer.MAX_VALUE)
            .any { it.service.className == HardwareService::class.java.name }
    }

    companion object {
        private const val TAG = "WatchdogReceiver"
        private const val REQUEST_CODE = 4751
        private const val INTERVAL_MS = 5 * 60 * 1000L  // co 5 min

        /**
         * Czy aplikację trzeba podnieść teraz?
         *
         * Tak, gdy usługa nie żyje albo gdy kiosk jest [przykryty].
         */
        fun trzebaPodniesc(
            uslugaZyje: Boolean,
            deviceOwner: Boolean,
            stanBlokady: Int,
        ): Boolean = !uslugaZyje || przykryty(deviceOwner, stanBlokady)

        /** Właściciel urządzenia, ale kiosk nie jest w trybie lock-task. */
        fun przykryty(deviceOwner: Boolean, stanBlokady: Int): Boolean =
            deviceOwner && stanBlokady == ActivityManager.LOCK_TASK_MODE_NONE

        fun schedule(context: Context) {
            try {
                // The same request code and target yield the same PendingIntent on every call, so
                // AlarmManager replaces the pending alarm instead of adding another. Calls from
                // both BootReceiver and onReceive therefore never stack alarms.
                val pi = PendingIntent.getBroadcast(
                    context,
                    REQUEST_CODE,
                    Intent(context, WatchdogReceiver::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
                val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // Uses wall-clock time with RTC_WAKEUP, so the alarm also wakes the device. 300000
                // ms is logged as 300s.
                val triggerAt = System.currentTimeMillis() + INTERVAL_MS
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
                Log.d(TAG, "Watchdog scheduled in ${INTERVAL_MS / 1000}s")
            } catch (e: Exception) {
                Log.w(TAG, "Watchdog schedule failed: ${e.message}")
            }
        }
    }
}
