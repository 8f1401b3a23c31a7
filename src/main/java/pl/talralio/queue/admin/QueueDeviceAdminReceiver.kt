/*
 * Handles device-admin callbacks and, when the app is Device Owner, turns the device into a
 * single-app kiosk. That setup allows only this app in lock task, disables all lock-task system
 * features, applies the restrictions and hidden packages from BlokadyUrzadzenia, and sets
 * KioskActivity as the persistent home screen. onEnabled and onProfileProvisioningComplete both
 * end in configureLockTask; the provisioning path first copies QR extras into AppConfig. The
 * companion provides the admin ComponentName passed to DevicePolicyManager calls, plus factory
 * reset, exit lock-down and home-screen setup. These catch their own errors: resetFabryczny
 * returns them as text, and the others log them.
 */
package pl.talralio.queue.admin

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PersistableBundle
import android.util.Log
import pl.talralio.queue.config.AppConfig
import pl.talralio.queue.ui.KioskActivity

/**
 * componentName builds this class's identity, which is the admin argument for DevicePolicyManager
 * calls here and in DostepAdb.
 */
class QueueDeviceAdminReceiver : DeviceAdminReceiver() {
    override fun onEnabled(context: Context, intent: Intent) {
        super.onEnabled(context, intent)
        Log.i(TAG, "Device admin enabled")
        // Runs on every enable callback, so the kiosk setup is applied again each time; without
        // the Device Owner role it only logs a warning.
        configureLockTask(context)
    }

    override fun onProfileProvisioningComplete(context: Context, intent: Intent) {
        super.onProfileProvisioningComplete(context, intent)
        Log.i(TAG, "Profile provisioning complete")
        // Extras are stored first and their errors are caught inside, so configureLockTask runs
        // whatever the bundle holds.
        applyProvisioningExtras(context, intent)
        configureLockTask(context)
    }

    /**
     * Odczytuje z dodatków provisioningu (np. z kodu QR) rendezvous_url
     * i network_id i zapisuje niepuste wartości w konfiguracji.
     */
    private fun applyProvisioningExtras(context: Context, intent: Intent) {
        try {
            // With no bundle nothing changes; absent or blank keys leave stored values untouched,
            // so a QR code carrying only network_id changes only that value.
            val bundle = intent.getParcelableExtra<PersistableBundle>(
                DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE
            ) ?: return
            val config = AppConfig(context)
            bundle.getString("rendezvous_url")?.takeIf { it.isNotBlank() }?.let {
                config.rendezvousUrl = it
                Log.i(TAG, "QR provisioning: rendezvous_url=$it")
            }
            bundle.getString("network_id")?.takeIf { it.isNotBlank() }?.let {
                config.provisionedNetworkId = it
                Log.i(TAG, "QR provisioning: network_id=$it")
            }
        } catch (e: Exception) {
            Log.w(TAG, "applyProvisioningExtras failed: ${e.message}")
        }
    }

    private fun configureLockTask(context: Context) {
        try {
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            val admin = componentName(context)
            // Each step below needs the Device Owner role. setLockTaskPackages lets only this
            // package pin itself, and the feature, restriction and home calls follow. If
            // setLockTaskPackages throws, the outer catch skips the rest; the later calls catch
            // their own errors, so each runs regardless of the one before.
            if (dpm.isDeviceOwnerApp(context.packageName)) {
                dpm.setLockTaskPackages(admin, arrayOf(context.packageName))
                Log.i(TAG, "Lock task packages set: ${context.packageName}")
                zamknijDrogiWyjscia(dpm, admin)
                // Blokady i ukrywanie pakietów — tylko jako Device Owner
                BlokadyUrzadzenia.zaloz(context, dpm, admin)
                // Kiosk jako ekran domowy
                ustawEkranDomowy(context)
            } else {
                Log.w(TAG, "Not Device Owner: setLockTaskPackages skipped")
            }
        } catch (e: Exception) {
            Log.e(TAG, "configureLockTask failed: ${e.message}", e)
        }
    }

    companion object {
        private const val TAG = "QueueDeviceAdmin"

        /**
         * Returns an equal value on every call, so it can be rebuilt anywhere a
         * DevicePolicyManager call needs the admin.
         */
        fun componentName(context: Context): ComponentName =
            ComponentName(context, QueueDeviceAdminReceiver::class.java)

        /**
         * Pełny reset fabryczny urządzenia (wipeData). Działa tylko
         * z roli Device Ownera.
         *
         * Zwraca null przy powodzeniu albo opis błędu.
         */
        fun resetFabryczny(context: Context): String? {
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            // The returned text is meant for display; null is reserved for success.
            if (dpm.isDeviceOwnerApp(context.packageName).not()) {
                return "ekran nie jest w trybie właściciela urządzenia"
            }
            return try {
                Log.w(TAG, "Reset fabryczny z menu serwisowego")
                // Flags 0 request no extra wipe options; any exception is returned as its message
                // instead of being thrown.
                dpm.wipeData(0)
                null
            } catch (e: Exception) {
                e.message ?: "błąd"
            }
        }

        /**
         * Wyłącza wszystkie funkcje systemowe dostępne w trybie przypiętym
         * (LOCK_TASK_FEATURE_NONE), żeby nie dało się wyjść z kiosku.
         */
        fun zamknijDrogiWyjscia(dpm: DevicePolicyManager, component: ComponentName) {
            try {
                // With no lock-task features, the status bar, home, overview, notifications and
                // global actions stay unavailable while the app is pinned.
                dpm.setLockTaskFeatures(component, DevicePolicyManager.LOCK_TASK_FEATURE_NONE)
                Log.i(TAG, "Drogi wyjścia z kiosku zamknięte (LOCK_TASK_FEATURE_NONE)")
            } catch (e: Exception) {
                Log.e(TAG, "Nie udało się zamknąć dróg wyjścia: ${e.message}", e)
            }
        }

        /**
         * Wskazuje KioskActivity jako preferowany ekran domowy systemu
         * (persistent — przeżywa restart): ACTION_MAIN z CATEGORY_HOME
         * i CATEGORY_DEFAULT. Działa tylko jako Device Owner.
         */
        fun ustawEkranDomowy(context: Context) {
            try {
                val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                // This function is public and checks the role itself rather than relying on
                // configureLockTask having checked it.
                if (dpm.isDeviceOwnerApp(context.packageName).not()) {
                    Log.i(TAG, "Ekran domowy pominięty: nie jesteśmy Device Ownerem")
                    return
                }
                val filtr = IntentFilter(Intent.ACTION_MAIN).apply {
                    addCategory(Intent.CATEGORY_HOME)
                    addCategory(Intent.CATEGORY_DEFAULT)
                }
                val kiosk = ComponentName(context, KioskActivity::class.java)
                // HOME now resolves to KioskActivity without a chooser, and the preference
                // survives restarts until this admin clears it.
                dpm.addPersistentPreferredActivity(componentName(context), filtr, kiosk)
                Log.i(TAG, "Ekran domowy ustawiony na ${kiosk.className}")
            } catch (e: Exception) {
                Log.e(TAG, "Nie udało się ustawić ekranu domowego: ${e.message}", e)
            }
        }
    }
}
