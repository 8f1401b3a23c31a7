/*
 * Validates a proposed PIN and returns the first broken rule as a Polish message, or null when the
 * PIN is acceptable.
 */
package pl.talralio.queue.config

/**
 * Reguła doboru PIN-u: same cyfry, od [MIN_CYFR] do [MAX_CYFR],
 * inny niż fabryczny [DOMYSLNY].
 */
object RegulaPinu {
    const val MIN_CYFR = 4
    const val MAX_CYFR = 8

    /** PIN fabryczny — odrzucany przy nadaniu. */
    const val DOMYSLNY = "0000"

    private val SAME_CYFRY = Regex("[0-9]+")

    /** Komunikat po polsku dla podanego kandydata albo null gdy poprawny. */
    fun blad(pin: String): String? = when {
        // Checks run in order: digits, then length, then the factory value, so "12a" reports the
        // digits message.
        !pin.matches(SAME_CYFRY) -> "PIN może mieć tylko cyfry."
        pin.length !in MIN_CYFR..MAX_CYFR ->
            "PIN ma mieć od $MIN_CYFR do $MAX_CYFR cyfr."
        pin == DOMYSLNY -> "PIN 0000 jest fabryczny. Wybierz inny."
        else -> null
    }
}
