package pl.talralio.queue.net

/**
 * Wynik wykonania polecenia: identyfikator zadania, powodzenie i opcjonalny powód.
 */
data class WynikPolecenia(val zadanieId: Long, val ok: Boolean, val powod: String = "")
