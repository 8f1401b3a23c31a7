/*
 * Reports whether this app is the device owner and maps that to a tier string or a list of feature
 * names. Each call asks DevicePolicyManager again; nothing is cached.
 */
package pl.talralio.queue.service

import android.app.admin.DevicePolicyManager
import android.content.Context

/**
 * Two-tier capability model:
 *   - LITE    — the app runs as a regular user APK.
 *   - MANAGED — the app is the device owner.
 */
object Capabilities {

    const val TIER_LITE = "lite"
    const val TIER_MANAGED = "managed"

    fun isDeviceOwner(context: Context): Boolean {
        return try {
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE)
                as DevicePolicyManager
            dpm.isDeviceOwnerApp(context.packageName)
        } catch (_: Exception) {
            false
        }
    }

    fun currentTier(context: Context): String =
        if (isDeviceOwner(context)) TIER_MANAGED else TIER_LITE

    /** Describes what this app can do right now. */
    fun list(context: Context): List<String> {
        // The two base entries are always present and device ownership adds three more, so the
        // list has either two or five items.
        val base = mutableListOf("phone_home", "display")
        if (isDeviceOwner(context)) {
            base += "lock_task"
            base += "silent_update"
            base += "hw_control"
        }
        return base
    }
}
