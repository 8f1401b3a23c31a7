/*
 * Decides whether a poll is due and how long to wait before the next one. A stored timestamp of
 * zero always means a poll is due. Once failures reach the threshold, the short fallback interval
 * replaces the caller's interval.
 */
package pl.talralio.queue.net

object HarmonogramRendezvous {

    fun czyPytac(terazMs: Long, ostatniePytanieMs: Long, nieudanePolaczenia: Int, odstepMs: Long): Boolean {
        if (ostatniePytanieMs == 0L) return true
        val minelo = terazMs - ostatniePytanieMs
        // If the current time is earlier than the stored one, no poll is made.
        if (minelo < 0L) return false
        if (nieudanePolaczenia >= PROG_NIEUDANYCH) {
            return minelo >= ODSTEP_ZERWANY_MS
        }
        return minelo >= odstepMs
    }

    fun czekaNaSerwer(przypiety: Boolean, bezPolaczeniaOdMs: Long): Boolean =
        przypiety && bezPolaczeniaOdMs > 0L

    /**
     * With 12 failures and losowa 0.75, the shift is 0.1, giving 900000 * 1.1 = 990000 ms.
     */
    fun odstepZRozrzutem(nieudanePolaczenia: Int, losowa: Double): Long {
        val podstawa = odstepPodstawowy(nieudanePolaczenia)
        val przesuniecie = (2 * losowa - 1) * ROZRZUT
        return (podstawa * (1 + przesuniecie)).toLong()
    }

    fun odstepPodstawowy(nieudanePolaczenia: Int): Long =
        if (nieudanePolaczenia >= PROG_NIEUDANYCH) ODSTEP_ZERWANY_MS else ODSTEP_SPRAWNY_MS

    const val ODSTEP_POLECENIA_MS: Long = 30_000L

    const val ODSTEP_SPRAWNY_MS: Long = 43_200_000L

    const val ODSTEP_ZERWANY_MS: Long = 900_000L

    const val PROG_NIEUDANYCH: Int = 12

    const val ROZRZUT: Double = 0.2

}
