/*
 * Holds the colour constants and pure text helpers of the onboarding screen. They build the device
 * caption, decide whether an IP counts as network-assigned, render the no-network checklist and
 * format a displayed code, and they share no state.
 */
package pl.talralio.queue.ui

/**
 * Stałe kolory UI oraz czyste helpery tekstowe ekranu onboardingu.
 */

private const val TLO = 0xFF0C1220.toInt()
private const val AKCENT = 0xFF4D86FF.toInt()
private const val ZIELONY = 0xFF22C55E.toInt()
private const val BURSZTYN = 0xFFF59E0B.toInt()
private const val CZERWONY = 0xFFEF4444.toInt()
private const val TEKST_MIEKKI = 0xFFC6D0E2.toInt()
private const val TEKST_CICHY = 0xFF7D8AA5.toInt()

/**
 * Podpis urządzenia: numer, numer seryjny (albo ID aplikacji, gdy numeru seryjnego brak)
 * i adres IP. Puste elementy znikają z podpisu.
 */
fun podpisUrzadzenia(
    numer: String,
    seryjny: String,
    idAplikacji: String,
    ip: String,
): String = listOfNotNull(
    numer.ifBlank { null },
    when {
        seryjny.isNotBlank() -> "SN $seryjny"
        idAplikacji.isNotBlank() -> "ID $idAplikacji"
        else -> null
    },
    ip.takeIf(String::isNotBlank)?.let { "IP $it" },
).joinToString("  ·  ")

/** Adres link-local (169.254.x.x) oznacza, że urządzenie nie dostało adresu z sieci. */
fun maAdresSieci(ip: String): Boolean =
    ip.isNotBlank() && !ip.startsWith("169.254.")

/**
 * Lista kontrolna przy braku sieci. Znany adres MAC trafia wprost do wskazówki,
 * zamiast ogólnego "sprawdź MAC".
 */
fun wskazowkiBrakuSieci(mac: String): String = listOf(
    "kabel sieciowy wpięty, dioda przy gnieździe świeci",
    "port przełącznika w VLAN-ie dla ekranów: odblokuj VLAN albo przepnij do właściwego portu",
    "serwer DHCP w tej sieci przydziela adresy i ma wolną pulę",
    mac.takeIf(String::isNotBlank)
        ?.let { "filtr adresów MAC albo rezerwacja DHCP: dopisz MAC $it" }
        ?: "filtr adresów MAC na przełączniku albo w routerze",
    "uwierzytelnianie portu (802.1X) wyłączone dla tego gniazda",
    "port PoE i zasilacz: przy PoE spróbuj innego portu",
).joinToString("\n") { "•  $it" }

/**
 * Sześciocyfrowy kod pokazywany jako dwie trójki cyfr; pusty kod jako "--- ---",
 * każdy inny bez zmian.
 */
fun kodDoPokazania(kod: String): String {
    // Trimming first means " 123456 " still becomes "123 456", and a whitespace-only code shows as
    // the placeholder.
    val k = kod.trim()
    return when {
        k.isEmpty() -> "--- ---"
        // Any length other than six, or a non-digit as in "12a456", falls through and is shown
        // trimmed but unsplit.
        k.length == 6 && k.all(Char::isDigit) -> "${k.substring(0, 3)} ${k.substring(3)}"
        else -> k
    }
}
