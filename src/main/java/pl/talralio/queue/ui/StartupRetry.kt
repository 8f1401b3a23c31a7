/*
 * Pure rules for the startup page load. backoffMs picks the wait before each retry, and
 * isDuplicateLoad filters repeated loads of one URL. shouldCancelRetry decides when a load disarms
 * the pending retry, while reportedUrl and faktycznyUrl map what the view shows to the address
 * reported.
 */
package pl.talralio.queue.ui

/**
 * Reguły ponawiania startowego wczytania strony i raportowania wyświetlanego adresu.
 */
object StartupRetry {

    /** Odstępy ponowień: 5/10/30/60 s, potem stale minuta. */
    val ODSTEPY_MS = longArrayOf(5_000L, 10_000L, 30_000L, 60_000L)

    /** Okno, w którym ponowne wczytanie tego samego adresu uznaje się za duplikat. */
    const val OKNO_POWTORZENIA_MS = 3_000L

    /** Lokalna strona zastępcza pokazywana zamiast celu. */
    const val ADRES_STRONY_ZASTEPCZEJ = "file:///android_asset/"

    /**
     * Attempt is 1-based and clamped, so attempts 0 or 1 give 5 s, attempt 3 gives 30 s and
     * attempt 9 gives the last entry, 60 s.
     */
    fun backoffMs(attempt: Int): Long =
        ODSTEPY_MS[(attempt - 1).coerceIn(0, ODSTEPY_MS.lastIndex)]

    /**
     * Wczytanie tego samego adresu w ciągu [OKNO_POWTORZENIA_MS] jest duplikatem.
     */
    fun isDuplicateLoad(sameUrl: Boolean, sinceMs: Long): Boolean =
        sameUrl && sinceMs >= 0 && sinceMs < OKNO_POWTORZENIA_MS

    /**
     * Zaplanowane ponowienie odwołujemy tylko po udanym wczytaniu prawdziwego celu.
     * Błąd, about:blank albo strona zastępcza zostawiają backoff uzbrojony.
     */
    fun shouldCancelRetry(url: String?, failed: Boolean): Boolean =
        !failed && url != null && url != "about:blank" && !url.startsWith(ADRES_STRONY_ZASTEPCZEJ)

    /**
     * Raportuje żądany adres celu, a przy błędzie albo stronie zastępczej - adres strony zastępczej.
     */
    fun reportedUrl(requested: String?, finished: String?, failed: Boolean): String? =
        if (failed || finished?.startsWith(ADRES_STRONY_ZASTEPCZEJ) == true) ADRES_STRONY_ZASTEPCZEJ
        else requested ?: finished

    /** Faktycznie wyświetlany adres; błąd, zasoby lokalne i data: raportowane jako strona zastępcza. */
    fun faktycznyUrl(url: String?, failed: Boolean): String? = when {
        failed -> ADRES_STRONY_ZASTEPCZEJ
        // A missing URL or about:blank reports nothing, unlike reportedUrl, which falls back to
        // the requested address.
        url == null || url == "about:blank" -> null
        url.startsWith(ADRES_STRONY_ZASTEPCZEJ) || url.startsWith("data:") -> ADRES_STRONY_ZASTEPCZEJ
        else -> url
    }
}
