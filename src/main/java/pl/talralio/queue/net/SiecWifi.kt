/*
 * Classifies a network's security from its capability string, checks a password before a
 * connection attempt, builds the quoted SSID and PSK strings, cleans raw SSIDs and turns scan
 * results into a list of networks with Polish display text. listaSieci groups scan triples by SSID
 * and passes the strongest entry's capabilities to zabezpieczenie. opisSieci and opisLacza both
 * get their signal text from opisSygnalu. bladHasla and kluczPsk use the same 64-hex rule, so a
 * key that passes validation is also left unquoted. Nothing is kept between calls except the regex
 * and the constant.
 */
package pl.talralio.queue.net

/**
 * Czysta (bez Androida, testowalna) logika ekranu wyboru sieci Wi-Fi: klasyfikacja
 * zabezpieczeń, walidacja hasła, porządkowanie wyników skanowania i opisy do wyświetlenia.
 */
object SiecWifi {

    /** Rodzaj zabezpieczenia sieci. */
    enum class Zabezpieczenie {
        /** Otwarta sieć — można podłączyć bez hasła. */
        OTWARTA,

        /** WPA lub WPA2 — wymaga hasła (fraza 8–63 znaków albo 64 hex). */
        WPA,

        /** SAE (WPA3) — wymaga hasła. */
        WPA3,

        /** WEP — nieobsługiwana z tego ekranu. */
        WEP,

        /** EAP — sieć firmowa (login i certyfikat); nieobsługiwana z tego ekranu. */
        FIRMOWA,
    }

    /**
     * When built by listaSieci, rssi is the strongest transmitter's value for this SSID.
     */
    data class Siec(val ssid: String, val rssi: Int, val zabezpieczenie: Zabezpieczenie)

    /**
     * Kolejność sprawdzeń jest świadoma: EAP przed PSK, a PSK przed SAE — sieć mająca
     * kilka z nich naraz trafia do pierwszej pasującej kategorii.
     */
    fun zabezpieczenie(capabilities: String): Zabezpieczenie {
        /**
         * Matching is by case-insensitive substring: "[WPA2-PSK-CCMP][RSN-PSK+SAE-CCMP]" contains
         * both PSK and SAE and gives WPA, and "[ESS]" gives OTWARTA.
         */
        val caps = capabilities.uppercase()
        return when {
            "EAP" in caps -> Zabezpieczenie.FIRMOWA
            "PSK" in caps -> Zabezpieczenie.WPA
            "SAE" in caps -> Zabezpieczenie.WPA3
            "WEP" in caps -> Zabezpieczenie.WEP
            else -> Zabezpieczenie.OTWARTA
        }
    }

    /** Czy da się to połączyć z tego ekranu bez ustawień systemowych. */
    fun obslugiwana(z: Zabezpieczenie): Boolean = when (z) {
        // The when has no else, so a new enum constant will not compile until it is classified
        // here.
        Zabezpieczenie.OTWARTA,
        Zabezpieczenie.WPA,
        Zabezpieczenie.WPA3,
        -> true

        Zabezpieczenie.WEP,
        Zabezpieczenie.FIRMOWA,
        -> false
    }

    /** 64 znaki szesnastkowe to klucz pre-hashowany, a nie fraza. */
    private val HEX64 = Regex("[0-9a-fA-F]{64}")

    /**
     * Wstępna walidacja hasła przed próbą połączenia. `null` = wygląda sensownie.
     */
    fun bladHasla(z: Zabezpieczenie, haslo: String): String? = when (z) {
        // An open network ignores whatever password was typed.
        Zabezpieczenie.OTWARTA -> null
        Zabezpieczenie.WEP -> "Sieć z zabezpieczeniem WEP: połącz ją w ustawieniach systemu."
        Zabezpieczenie.FIRMOWA -> "Sieć firmowa (login i certyfikat): połącz ją w ustawieniach systemu."
        Zabezpieczenie.WPA, Zabezpieczenie.WPA3 -> when {
            haslo.isEmpty() -> "Podaj hasło sieci."
            // This check runs before the length limits, so a 64-character hex key passes, while a
            // 64-character non-hex string falls through to the 63-character limit.
            haslo.length == 64 && HEX64.matches(haslo) -> null
            // For example, a 7-character password gets this message, and 8 to 63 characters of any
            // content pass.
            haslo.length < 8 -> "Hasło sieci ma co najmniej 8 znaków."
            haslo.length > 63 -> "Hasło sieci ma najwyżej 63 znaki."
            else -> null
        }
    }

    /**
     * Klucz PSK: fraza w cudzysłowie, a klucz w postaci 64 znaków szesnastkowych bez cudzysłowu.
     */
    fun kluczPsk(haslo: String): String =
        if (haslo.length == 64 && HEX64.matches(haslo)) haslo else "\"$haslo\""

    /** SSID w cudzysłowie. */
    fun cytujSsid(ssid: String): String = "\"$ssid\""

    /**
     * Pusty, „<unknown ssid>” albo „0x” SSID sprzątamy do null.
     * Rozpakowuje też cudzysłowy otaczające nazwę.
     */
    fun nazwaSieci(surowa: String?): String? {
        // Trimming comes first, so "  0x " also becomes null.
        val s = surowa?.trim() ?: return null
        if (s.isEmpty() || s == NIEZNANA || s == "0x") return null
        return when {
            // Only the outer pair of quotes is removed. "\"\"" becomes null, and a lone '"' has
            // length 1, so it is returned unchanged.
            s.length >= 2 && s.startsWith('"') && s.endsWith('"') -> s.substring(1, s.length - 1).ifEmpty { null }
            else -> s
        }
    }

    private const val NIEZNANA = "<unknown ssid>"

    /**
     * Zagregowana lista dostępnych sieci: po SSID zostaje najmocniejszy nadajnik,
     * posortowana od najsilniejszej. Z listy wypadają sieci bez nazwy.
     */
    fun listaSieci(wyniki: List<Triple<String?, Int, String?>>): List<Siec> = wyniki
        .filter { !it.first.isNullOrBlank() }
        .groupBy { it.first!! }
        .map { (ssid, nadajniki) ->
            val najsilniejszy = nadajniki.maxBy { it.second }
            // The `!!` above holds because blank SSIDs were filtered out. Null capabilities become
            // an empty string and give OTWARTA. SSIDs are grouped by exact text, so "Dom" and
            // "dom" stay separate.
            Siec(ssid, najsilniejszy.second, zabezpieczenie(najsilniejszy.third ?: ""))
        }
        .sortedByDescending { it.rssi }

    /**
     * Słowny opis siły sygnału wraz z wartością w dBm; poza zakresem -127..0 „nieznana”.
     */
    fun opisSygnalu(rssi: Int?): String {
        // For example, 5 or -128 gives "nieznana".
        if (rssi == null || rssi !in -127..0) return "nieznana"
        val slowo = when {
            // The thresholds are inclusive: -55 is "bardzo dobra", -56 and -67 are "dobra", and
            // -76 is "bardzo słaba".
            rssi >= -55 -> "bardzo dobra"
            rssi >= -67 -> "dobra"
            rssi >= -75 -> "słaba"
            else -> "bardzo słaba"
        }
        // For example, -70 gives "słaba (-70 dBm)".
        return "$slowo ($rssi dBm)"
    }

    /**
     * Jedno zdanie o sieci: SSID, jakość sygnału i rodzaj zabezpieczenia po polsku.
     */
    fun opisSieci(s: Siec): String {
        val zab = when (s.zabezpieczenie) {
            Zabezpieczenie.OTWARTA -> "otwarta"
            Zabezpieczenie.WPA -> "WPA"
            Zabezpieczenie.WPA3 -> "WPA3"
            Zabezpieczenie.WEP -> "WEP, tylko w ustawieniach"
            Zabezpieczenie.FIRMOWA -> "firmowa, tylko w ustawieniach"
        }
        // For example, Siec("Dom", -60, WPA) gives "Dom  ·  dobra (-60 dBm)  ·  WPA".
        return "${s.ssid}  ·  ${opisSygnalu(s.rssi)}  ·  $zab"
    }

    /**
     * Opis stanu łącza jako lista wierszy do wyświetlenia: rodzaj łącza, adres IP
     * i — dla Wi-Fi — siła sygnału.
     *
     * @param typ kategoria transportu (`wifi`/`ethernet`/`inne`) lub null, gdy brak łącza.
     */
    fun opisLacza(typ: String?, ssid: String?, ip: String?, rssi: Int?): List<String> {
        // An unrecognised type string reads the same as null. A Wi-Fi link with a null SSID shows
        // just "Wi-Fi".
        val rodzaj = when (typ) {
            null -> "brak łącza"
            "wifi" -> "Wi-Fi" + if (ssid != null) ", sieć „$ssid”" else ""
            "ethernet" -> "kabel"
            "inne" -> "inne łącze"
            else -> "brak łącza"
        }
        val wiersze = mutableListOf("Łącze: $rodzaj")
        // A null or blank IP is shown as "brak".
        wiersze.add("Adres IP: ${ip?.takeIf { it.isNotBlank() } ?: "brak"}")
        // The result always has two lines, or three for wifi. The signal line appears even when
        // rssi is null, and then reads "nieznana".
        if (typ == "wifi") wiersze.add("Siła sygnału: ${opisSygnalu(rssi)}")
        return wiersze
    }
}
