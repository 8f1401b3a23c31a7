package pl.talralio.queue.ui

import java.util.Base64
import org.json.JSONObject

/**
 * Exception screens of the kiosk: which page to show at which moment,
 * as described by a JSON descriptor, and filling the page's markers.
 */
object EkranWyjatkow {

    /** Moments at which the kiosk can get stuck. */
    const val MOMENT_START = "start"
    const val MOMENT_BRAK_SERWERA = "brak_serwera"
    const val MOMENT_CISZA_TRESCI = "cisza_tresci"
    const val MOMENT_NIEPRZYPISANY = "nieprzypisany"

    /** Marker names filled into the page. */
    const val ZNACZNIK_LOGO = "logo"
    const val ZNACZNIK_KOD_URZADZENIA = "kod"
    const val ZNACZNIK_ID_URZADZENIA = "id"
    const val ZNACZNIK_WERSJA_APLIKACJI = "wersja"
    const val ZNACZNIK_SERWER = "serwer"
    const val ZNACZNIK_MAC = "mac"
    const val ZNACZNIK_IP = "ip"
    const val ZNACZNIK_SERIAL = "serial"
    const val ZNACZNIK_WSTAWKI = "wstawka"

    const val WYROZNIK_W_SVG = "#4D86FF"
    const val KOLOR_PRO = "#EC4899"

    private val ZNACZNIK = Regex("""\{\{(\w+)\}\}""")

    /** Parses the descriptor; returns null when it is invalid or incomplete. */
    fun parsujOpis(json: String): Opis? = try {
        val o = JSONObject(json)
        val wersja = o.optString("wersja", "")
        val lista = o.optJSONArray("momenty")
        if (wersja.isBlank() || lista == null) {
            null
        } else {
            val logoUrl = if (o.isNull("logo_url")) "" else o.optString("logo_url", "").trim()
            val momenty = (0 until lista.length()).mapNotNull { i ->
                val m = lista.optJSONObject(i) ?: return@mapNotNull null
                val kod = m.optString("kod", "")
                if (kod.isBlank()) return@mapNotNull null
                Moment(
                    kod = kod,
                    wlaczony = m.optBoolean("wlaczony", false),
                    zwlokaS = if (m.isNull("zwloka_s")) null else m.optInt("zwloka_s"),
                    adres = m.optString("adres", "/ekrany/" + kod)
                )
            }.associateBy { it.kod }
            Opis(wersja, logoUrl, momenty)
        }
    } catch (e: Exception) {
        null
    }

    /** True when the stored version or address differs from the current one. */
    fun trzebaPobrac(
        zapamietanaWersja: String?,
        zapamietanyAdres: String?,
        wersja: String,
        adres: String
    ): Boolean =
        zapamietanaWersja != wersja ||
            zapamietanyAdres?.trimEnd('/') != adres.trimEnd('/')

    fun momentCzekania(trescPokazanaOdStartu: Boolean): String =
        if (trescPokazanaOdStartu) MOMENT_BRAK_SERWERA else MOMENT_START

    /** The page for [moment], or null when the moment is off or the page is blank. */
    fun stronaDoPokazania(opis: Opis?, moment: String, szablon: String?): String? {
        val m = opis?.momenty?.get(moment) ?: return null
        return if (m.wlaczony && !szablon.isNullOrBlank()) szablon else null
    }

    /** Delay before the no-server screen, in seconds, kept within 0..600. */
    fun zwlokaBrakuSerwera(opis: Opis?, zwlokaWgCelu: Int): Int =
        (opis?.momenty?.get(MOMENT_BRAK_SERWERA)?.zwlokaS ?: zwlokaWgCelu).coerceIn(0, 600)

    /** Replaces markers in [strona]; values are HTML-escaped, the insert is not. */
    fun wstawZnaczniki(
        strona: String,
        wartosci: Map<String, String>,
        wstawka: String = ""
    ): String = ZNACZNIK.replace(strona) { m ->
        val nazwa = m.groupValues[1]
        if (nazwa == ZNACZNIK_WSTAWKI) {
            wstawka
        } else {
            EkranOffline.html(wartosci[nazwa] ?: "")
        }
    }

    fun svgLogaWbudowanego(svg: String, pro: Boolean): String =
        if (pro) svg.replace(WYROZNIK_W_SVG, KOLOR_PRO) else svg

    fun adresLogaWbudowanego(svg: String, pro: Boolean): String =
        "data:image/svg+xml;base64," +
            Base64.getEncoder().encodeToString(svgLogaWbudowanego(svg, pro).toByteArray(Charsets.UTF_8))

    data class Moment(
        val kod: String,
        val wlaczony: Boolean,
        val zwlokaS: Int?,
        val adres: String
    )

    data class Opis(
        val wersja: String,
        val logoUrl: String,
        val momenty: Map<String, Moment>
    )
}
