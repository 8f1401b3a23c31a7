/*
 * Reacts to boot completion or replacement of this app's package in three steps. It restores a
 * saved static IPv4 setup on a worker thread, opens KioskActivity in a new task, then arms the
 * WatchdogReceiver alarm loop. The IP restore runs alongside the launch, so the activity can
 * appear before the address is set.
 */
package pl.talralio.queue.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import pl.talralio.queue.ui.KioskActivity

/**
 * Boot listener: launches KioskActivity after boot or after the app package is replaced.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast with no action is dropped before any work is done.
        val action = intent.action ?: return
        val shouldLaunch = action == Intent.ACTION_BOOT_COMPLETED ||
            action == Intent.ACTION_MY_PACKAGE_REPLACED
        if (!shouldLaunch) return

        // Re-apply the last saved static IP in the background.
        NetworkPrefs.loadCurrent(context)?.let { cfg ->
            if (cfg.mode == "static" && cfg.ip.isNotEmpty()) {
                // The root shell call can block for up to its timeout, so it runs off the thread
                // that delivers broadcasts. Its success flag is not checked; only exceptions are
                // logged.
                Thread {
                    try {
                        Log.i(TAG, "Applying saved static IP ${cfg.ip}/${cfg.prefix}")
                        NetworkApplier.applyStatic(
                            cfg.ip, cfg.prefix, cfg.gateway, cfg.dns, cfg.iface
                        )
                    } catch (e: Exception) {
                        Log.w(TAG, "Network restore failed: ${e.message}")
                    }
                }.start()
            }
        }

        Log.i(TAG, "Podnoszę aplikację po $action, startuję KioskActivity")

        val launch = Intent(context, KioskActivity::class.java).apply {
            // A receiver's context has no calling activity task, so starting an activity from it
            // needs NEW_TASK.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(launch)

        // Zaplanuj watchdog, który podniesie aplikację, gdyby usługa HW zginęła.
        WatchdogReceiver.schedule(context)
    }

    private companion object {
        const val TAG = "BootReceiver"
    }
}
