/*
 * Builds one shell script per request and runs it through su with stdout and stderr merged. The
 * exit code and the script's closing `ip -4 addr show` output are turned into a success flag plus
 * the raw text. Every user value is single-quoted before it enters the script. Commands are joined
 * by semicolons, so a failing step does not stop later ones, and the exit code is that of the last
 * command.
 */
package pl.talralio.queue.service

import android.util.Log

import java.util.concurrent.TimeUnit

/**
 * Applies static IP / route changes via `su` using the `ip` / `dhcpcd` binaries.
 */
object NetworkApplier {

    private const val TAG = "NetworkApplier"

    /** Quotes a value as a single shell word. */
    private fun shellQuote(value: String): String = "'" + value.replace("'", "'\\''") + "'"

    /**
     * Run a shell command as root and return (exit-code, combined stdout+stderr).
     * The process is killed if it does not finish within `timeoutSec`.
     */
    private fun runAsRoot(cmd: String, timeoutSec: Long = 8): Pair<Int, String> {
        return try {
            val p = ProcessBuilder("su", "-c", cmd)
                .redirectErrorStream(true)
                .start()
            // On timeout the process is destroyed and -1 is returned. -2 means su could not be
            // started at all.
            val finished = p.waitFor(timeoutSec, TimeUnit.SECONDS)
            if (!finished) {
                p.destroy()
                Pair(-1, "su timeout (${timeoutSec}s)")
            } else {
                val out = p.inputStream.bufferedReader().readText().trim()
                Pair(p.exitValue(), out)
            }
        } catch (e: Exception) {
            Pair(-2, "su exec failed: ${e.message}")
        }
    }

    /**
     * Apply a static IPv4 configuration as root.
     */
    fun applyStatic(
        ip: String,
        prefix: Int,
        gateway: String,
        dns: String,
        iface: String,
    ): Pair<Boolean, String> {
        // Flush the old address first, then add the new address and route.
        val cmds = buildString {
            append("ip addr flush dev ").append(shellQuote(iface)).append("; ")
            append("ip addr add ").append(shellQuote(ip)).append("/").append(prefix).append(" dev ").append(shellQuote(iface)).append("; ")
            append("ip link set ").append(shellQuote(iface)).append(" up; ")
            if (gateway.isNotEmpty()) {
                append("ip route replace default via ").append(shellQuote(gateway)).append(" dev ").append(shellQuote(iface)).append("; ")
            }
            // The second printf runs only if writing the first file fails.
            if (dns.isNotEmpty()) {
                // Try /system/etc/resolv.conf first, then /etc/resolv.conf.
                append("printf 'nameserver %s\\n' ").append(shellQuote(dns)).append(" > /system/etc/resolv.conf 2>/dev/null ")
                    .append("|| printf 'nameserver %s\\n' ").append(shellQuote(dns)).append(" > /etc/resolv.conf 2>/dev/null; ")
            }
            append("ip -4 addr show ").append(shellQuote(iface))
        }

        val (rc, out) = runAsRoot(cmds)
        Log.i(TAG, "applyStatic($ip/$prefix gw=$gateway): rc=$rc")
        return Pair(rc == 0 && out.contains(ip), out)
    }

    /**
     * Switch the interface to DHCP.
     */
    fun applyDhcp(iface: String = "eth0"): Pair<Boolean, String> {
        val quotedIface = shellQuote(iface)
        val cmds =
            "dhcpcd -k $quotedIface 2>/dev/null; " +
            "ip addr flush dev $quotedIface; " +
            "dhcpcd -t 10 $quotedIface 2>&1; " +
            "ip -4 addr show $quotedIface"
        val (rc, out) = runAsRoot(cmds, 15L)
        Log.i(TAG, "applyDhcp: rc=$rc")
        return Pair(rc == 0 && "inet \\d+\\.\\d+\\.\\d+\\.\\d+".toRegex().containsMatchIn(out), out)
    }
}
