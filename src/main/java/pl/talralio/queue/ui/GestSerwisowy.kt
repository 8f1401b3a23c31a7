package pl.talralio.queue.ui

/**
 * Gest serwisowy "12→9→6→3": cztery dotknięcia przy krawędziach ekranu, tam gdzie na tarczy
 * zegara leżą 12 (góra), 9 (lewo), 6 (dół) i 3 (prawo), w tej kolejności. Dotknięcie w złym
 * miejscu albo przerwa dłuższa niż [PRZERWA_MS] zaczyna gest od nowa.
 */
class GestSerwisowy {

    enum class Wynik { PIN, NIC }

    private var krok = 0
    private var ostatnie = 0L

    fun dotkniecie(x: Float, y: Float, w: Int, h: Int, teraz: Long): Wynik {
        if (krok > 0 && teraz - ostatnie > PRZERWA_MS) krok = 0
        val godzina = godzina(x / w, y / h)
        krok = when (godzina) {
            KOLEJNOSC[krok] -> krok + 1
            KOLEJNOSC[0] -> 1
            else -> 0
        }
        ostatnie = teraz
        if (krok < KOLEJNOSC.size) return Wynik.NIC
        krok = 0
        return Wynik.PIN
    }

    /** Godzina na tarczy dla punktu (ułamki szerokości i wysokości), albo null poza strefami. */
    private fun godzina(fx: Float, fy: Float): Int? = when {
        fy < KRAWEDZ && fx in SRODEK -> 12
        fx < KRAWEDZ && fy in SRODEK -> 9
        fy > 1 - KRAWEDZ && fx in SRODEK -> 6
        fx > 1 - KRAWEDZ && fy in SRODEK -> 3
        else -> null
    }

    companion object {
        private val KOLEJNOSC = listOf(12, 9, 6, 3)
        private const val KRAWEDZ = 0.2f
        private val SRODEK = 0.2f..0.8f
        const val PRZERWA_MS = 3_000L
    }
}
