/*
 * Decides whether to update by parsing both version strings into lists of dot-separated integers
 * and comparing them part by part. Only a strictly newer latest version leads to an action, and
 * the device mode picks it. An unparseable version on either side yields NONE.
 */
package pl.talralio.queue.update

import pl.talralio.queue.device.DeviceMode

/** Porównywanie wersji semantycznych (liczby po kropkach). Tryb decyduje, czy i jak zainstalować.
 *  MANAGED → cicha aktualizacja; LIGHT → bez aktualizacji. */
object UpdateDecision {
    fun evaluate(current: String, latest: String, mode: DeviceMode): UpdateAction {
        val c = parse(current) ?: return UpdateAction.NONE
        val l = parse(latest) ?: return UpdateAction.NONE
        // Parts missing from the shorter version count as 0, so "1.2" and "1.2.0" compare equal
        // and give NONE.
        if (compare(l, c) <= 0) return UpdateAction.NONE // są najnowszą lub nowszą
        return when (mode) {
            DeviceMode.MANAGED -> UpdateAction.SILENT
            DeviceMode.LIGHT -> UpdateAction.NONE // bez cichej aktualizacji
        }
    }

    private fun parse(v: String): List<Int>? = try {
        // Any non-numeric part, such as "1.2-beta", or an empty string makes toInt throw, and the
        // catch turns that into null.
        v.split(".").map { it.toInt() }
    } catch (e: Exception) {
        null
    }

    private fun compare(a: List<Int>, b: List<Int>): Int {
        val n = maxOf(a.size, b.size)
        for (i in 0 until n) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            // Only the sign matters to callers; for example, [1,10] against [1,9] returns 1.
            if (x != y) return x - y
        }
        return 0
    }
}
