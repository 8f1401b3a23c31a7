/*
 * Maps whether this app is the device owner onto MANAGED or LIGHT mode, each carrying a lowercase
 * wire string.
 */
package pl.talralio.queue.device

import android.app.admin.DevicePolicyManager
import android.content.Context

/**
 * Dwa tryby pracy aplikacji na urządzeniu. Decyduje fakt, czy aplikacja
 * jest Device Ownerem.
 */
enum class DeviceMode(val wire: String) {
    MANAGED("managed"),
    LIGHT("light");

    companion object {
        fun fromDeviceOwner(isOwner: Boolean): DeviceMode =
            if (isOwner) MANAGED else LIGHT

        /** Tryb według DevicePolicyManager.isDeviceOwnerApp. */
        fun detect(context: Context): DeviceMode {
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE)
                as DevicePolicyManager
            // Asks DevicePolicyManager about this app's own package; false yields LIGHT.
            return fromDeviceOwner(dpm.isDeviceOwnerApp(context.packageName))
        }
    }
}
