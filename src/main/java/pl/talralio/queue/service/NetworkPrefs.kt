/*
 * Stores network settings in one private SharedPreferences file under two slots, current and
 * previous. Each slot holds six keys prefixed with the slot name. BootReceiver reads the current
 * slot after boot, while the previous slot can be saved, read and cleared on its own. Writes use
 * apply(), so they are committed asynchronously.
 */
package pl.talralio.queue.service

import android.content.Context
import android.content.SharedPreferences

/**
 * Persist the last-applied network config so it can be re-applied after reboot
 * in `BootReceiver.onReceive`.
 */
object NetworkPrefs {
    private const val PREFS = "network_config"

    data class Config(
        val mode: String,
        val ip: String,
        val prefix: Int,
        val gateway: String,
        val dns: String,
        val iface: String,
    )

    /**
     * Slot current and name ip give the key current_ip.
     */
    private fun key(slot: String, name: String) = "${slot}_${name}"

    private fun save(ctx: Context, slot: String, c: Config) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().apply {
            putString(key(slot, "mode"), c.mode)
            putString(key(slot, "ip"), c.ip)
            putInt(key(slot, "prefix"), c.prefix)
            putString(key(slot, "gateway"), c.gateway)
            putString(key(slot, "dns"), c.dns)
            putString(key(slot, "iface"), c.iface)
            apply()
        }
    }

    private fun load(ctx: Context, slot: String): Config? {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The mode key marks a slot as present. Without it the slot reads as null, even if other
        // keys remain.
        val mode = p.getString(key(slot, "mode"), null) ?: return null
        // Missing fields fall back to empty strings, prefix 24 and interface eth0.
        return Config(
            mode = mode,
            ip = p.getString(key(slot, "ip"), "") ?: "",
            prefix = p.getInt(key(slot, "prefix"), 24),
            gateway = p.getString(key(slot, "gateway"), "") ?: "",
            dns = p.getString(key(slot, "dns"), "") ?: "",
            iface = p.getString(key(slot, "iface"), "eth0") ?: "eth0",
        )
    }

    private fun clearSlot(ctx: Context, slot: String) {
        val edit = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        // These names must match the ones written by save, or stale keys would survive a clear.
        for (name in listOf("mode", "ip", "prefix", "gateway", "dns", "iface")) {
            edit.remove(key(slot, name))
        }
        edit.apply()
    }

    /** Persist the config as the "current" one. */
    fun saveCurrent(ctx: Context, c: Config) = save(ctx, "current", c)

    /** Read the current config. */
    fun loadCurrent(ctx: Context): Config? = load(ctx, "current")

    /** Persist the previous network state. */
    fun savePrevious(ctx: Context, c: Config) = save(ctx, "previous", c)

    /** Read the previous network state. */
    fun loadPrevious(ctx: Context): Config? = load(ctx, "previous")

    fun clearPrevious(ctx: Context) = clearSlot(ctx, "previous")
}
