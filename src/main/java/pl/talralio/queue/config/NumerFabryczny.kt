/*
 * Reads three device identifiers from Settings.Global and returns each only when it fits its
 * pattern, otherwise an empty string.
 */
package pl.talralio.queue.config

import android.content.Context
import android.provider.Settings

/**
 * Numer fabryczny, numer seryjny i MAC kolejkomatu odczytywane
 * z `Settings.Global`. Wartości o złej formie dają pusty string.
 */
object NumerFabryczny {
    /** Wzór numeru fabrycznego, np. KP-AB-1234-5678. */
    val WZOR = Regex("^KP-[A-Z]{2}-\\d{4}-\\d{4}$")
    /**
     * The serial is only trimmed, so its letter case is kept.
     */
    private val WZOR_SERYJNY = Regex("^[A-Za-z0-9]{4,32}$")
    /**
     * mac lowercases its input first, so an uppercase MAC is accepted and returned in lowercase
     * colon form.
     */
    private val WZOR_MAC = Regex("^([0-9a-f]{2}:){5}[0-9a-f]{2}$")
    const val KLUCZ = "kolejkomat_numer_fabryczny"
    const val KLUCZ_SERYJNY = "kolejkomat_numer_seryjny"
    const val KLUCZ_MAC = "kolejkomat_mac"

    /** Odczyt z [context] — pusty string gdy brak numeru. */
    fun odczytaj(context: Context): String =
        oczysc(runCatching {
            // Any exception from the read becomes null through runCatching, which oczysc turns
            // into an empty string.
            Settings.Global.getString(context.contentResolver, KLUCZ)
        }.getOrNull())

    /** Numer seryjny: 4–32 znaki alfanumeryczne, inaczej pusty string. */
    fun seryjny(context: Context): String {
        val surowy = runCatching {
            Settings.Global.getString(context.contentResolver, KLUCZ_SERYJNY)
        }.getOrNull()?.trim().orEmpty()
        return if (surowy.matches(WZOR_SERYJNY)) surowy else ""
    }

    /** MAC tego urządzenia z Settings.Global — pusty gdy brak lub zła
     * forma. */
    fun mac(context: Context): String {
        val surowy = runCatching {
            Settings.Global.getString(context.contentResolver, KLUCZ_MAC)
        }.getOrNull()?.trim().orEmpty().lowercase()
        return if (surowy.matches(WZOR_MAC)) surowy else ""
    }

    fun oczysc(surowy: String?): String {
        // Trimmed and uppercased before matching, so " kp-ab-1234-5678" yields "KP-AB-1234-5678".
        val n = surowy?.trim()?.uppercase().orEmpty()
        return if (n.matches(WZOR)) n else ""
    }
}
