/*
 * Pure helpers for the no-connection screen. They pick a logo source after checking the file's
 * image signature, validate the background colour, and build a self-contained HTML page. That page
 * shows escaped diagnostic data and runs a script that polls a health address and returns to a
 * stored address once it answers. Small predicates decide when the page appears, when a network
 * probe is due, and whether a navigation counts as another page. Everything is stateless: `strona`
 * combines `naglowek`, `identyfikatorWPodpisie`, `tlo`, `css`, `html` and `skryptSondy`, and each
 * call depends only on its arguments.
 */
package pl.talralio.queue.ui

import java.io.File
import java.io.FileInputStream
import java.net.URI
import org.json.JSONObject
import pl.talralio.queue.config.AppConfig

/**
 * Czysta logika ekranu braku łączności: wybór logo i tła, budowa HTML
 * z danymi diagnostycznymi oraz sonda powrotu serwera.
 */
object EkranOffline {

    /** Domyślne logo, gdy nie ma poprawnego logo systemu. */
    const val LOGO_DOMYSLNE = "file:///android_asset/kolejkomat-pro.svg"

    /** Nazwa pliku domyślnego logo w assets. */
    const val PLIK_LOGO_DOMYSLNEGO = "kolejkomat-pro.svg"

    /** Tło, gdy kolor główny nie jest poprawnym kolorem `#rrggbb`. */
    const val TLO_DOMYSLNE = "#0f172a"

    /** Cisza, po której warto sprawdzić sieć. */
    const val CISZA_DO_PROBY_SIECI_MS = 60_000L

    /** Minimalny odstęp między kolejnymi próbami sieci. */
    const val ODSTEP_PROBY_SIECI_MS = 20_000L

    /** Czy od pozycji `i` bufor zaczyna się bajtami `wzor`. */
    private fun jestObrazemOd(b: ByteArray, i: Int, vararg wzor: Int): Boolean =
        b.size >= i + wzor.size && wzor.indices.all { (b[i + it].toInt() and 0xFF) == wzor[it] }

    /** Rozpoznaje PNG, JPEG, GIF i WebP po nagłówku pliku. */
    fun jestObrazem(b: ByteArray): Boolean =
        jestObrazemOd(b, 0, 0x89, 'P'.code, 'N'.code, 'G'.code) ||
            jestObrazemOd(b, 0, 0xFF, 0xD8, 0xFF) ||
            jestObrazemOd(b, 0, 'G'.code, 'I'.code, 'F'.code, '8'.code) ||
            jestObrazemOd(b, 0, 'R'.code, 'I'.code, 'F'.code, 'F'.code) &&
                jestObrazemOd(b, 8, 'W'.code, 'E'.code, 'B'.code, 'P'.code)

    /**
     * Accepts a file only if its first bytes match one of the image signatures in `jestObrazem`. A
     * null, missing, directory, empty or unreadable file gives false, which makes `zrodloLogo`
     * fall through to the next candidate.
     */
    fun buforPoprawny(plik: File?): Boolean {
        if (plik == null) return false
        return try {
            // This `return false` inside `try` leaves the whole function, so directories and
            // zero-length files are rejected without opening a stream.
            if (!plik.isFile || plik.length() <= 0L) return false

            // `use` closes the stream on both the normal path and the exception path.
            FileInputStream(plik).use { strumien ->
                val naglowek = ByteArray(12)
                // Twelve bytes are enough because the WebP test in `jestObrazem` reads up to
                // offset 8 plus four bytes. A single `read` may return fewer than twelve bytes.
                val odczyt = strumien.read(naglowek)
                // The end-of-stream value -1 fails the `odczyt > 0` test before `copyOf` runs.
                // Trimming to `odczyt` makes `jestObrazemOd`'s length check see only the bytes
                // actually read, so a 5-byte file can never pass the WebP test.
                odczyt > 0 && jestObrazem(naglowek.copyOf(odczyt))
            }
        } catch (_: Exception) {
            // Any I/O or permission exception counts as an invalid file rather than propagating.
            false
        }
    }

    /**
     * Ciemne logo ma pierwszeństwo, potem zwykłe; oba jako `file://`.
     * Brak lub niepoprawny bufor spada do logo wbudowanego.
     */
    fun zrodloLogo(
        plik: File?,
        ciemny: File? = null,
        wbudowane: String = LOGO_DOMYSLNE,
    ): String =
        if (ciemny != null && buforPoprawny(ciemny)) "file://${ciemny.absolutePath}"
        else if (plik != null && buforPoprawny(plik)) "file://${plik.absolutePath}" else wbudowane

    /**
     * Only an exact `#` followed by six hex digits passes. For example, " #1E293B " becomes
     * "#1E293B", while "#fff" or "red" become `TLO_DOMYSLNE`. The result is placed unescaped into
     * the CSS `background` rule.
     */
    fun tlo(kolorGlowny: String): String {
        // Trimming happens before matching, so surrounding whitespace does not reject an otherwise
        // valid colour.
        val k = kolorGlowny.trim()
        return if (Regex("^#[0-9a-fA-F]{6}$").matches(k)) k else TLO_DOMYSLNE
    }

    /** Czy od początku awarii minęła zwłoka (przycięta do 0..600 s). */
    fun czasPokazac(awariaOdMs: Long, terazMs: Long, zwlokaS: Int): Boolean =
        awariaOdMs != 0L && terazMs - awariaOdMs >= zwlokaS.coerceIn(0, 600) * 1000L

    /** Dane strony braku łączności. */
    data class DaneStrony(
        val logoSrc: String,
        val tlo: String = TLO_DOMYSLNE,
        val nazwaSystemu: String,
        val hardwareId: String,
        val komunikat: String,
        val technicznie: Boolean,
        val ip: String,
        val maska: String,
        val brama: String,
        val dns: String,
        val mac: String,
        val serial: String,
        val serwer: String,
        val kodUrzadzenia: String,
        val idUrzadzenia: Int,
        val wersja: String,
        val build: Int,
        val adresPowrotu: String,
        val adresZdrowia: String,
    )

    /**
     * Builds the whole page as one string. Free text goes through `html`, the logo through `css`
     * and the two addresses through `js`. The `Int` fields are inserted as they are. Network and
     * device details appear only when `technicznie` is true.
     */
    fun strona(d: DaneStrony): String {
        val naglowek = naglowek(d.nazwaSystemu)
        /**
         * The message becomes a `detail` paragraph only when it is non-blank after trimming and
         * differs from the default connecting text. A blank message, such as "  ", adds nothing.
         */
        val techniczneKomunikat = d.komunikat
            .trim()
            .takeIf { it.isNotEmpty() && it != AppConfig.KOMUNIKAT_OFFLINE_DOMYSLNY }
            ?.let { "<p class=\"detail\">${html(it)}</p>" }
            .orEmpty()
        /**
         * Outside technical mode the footer shows only the last four characters of the identifier.
         */
        val identyfikatorDoWystawienia =
            identyfikatorWPodpisie(d.hardwareId, d.technicznie)

        /**
         * Network panel fixed at the bottom right. When `technicznie` is false it is an empty
         * string and leaves only an empty line in the output.
         */
        val debugSiec = if (d.technicznie) """
            <div style="position:fixed; bottom:16px; right:16px; color:rgba(255,255,255,0.6); font-family:monospace; font-size:13px; line-height:1.7; text-align:right; text-shadow:0 1px 4px rgba(0,0,0,0.85);">
                <div>IP: <b>${html(d.ip)}</b></div>
                <div>Maska: <b>${html(d.maska)}</b></div>
                <div>Brama: <b>${html(d.brama)}</b></div>
                <div>DNS: <b>${html(d.dns)}</b></div>
                <div>MAC: <b>${html(d.mac)}</b></div>
                <div>SN: <b>${html(d.serial)}</b></div>
                <div>Serwer: <b>${html(d.serwer)}</b></div>
            </div>
        """.trimIndent() else ""

        /**
         * Device panel fixed at the bottom left, shown under the same condition as the network
         * panel.
         */
        val debugUrzadzenie = if (d.technicznie) """
            <div style="position:fixed; bottom:16px; left:16px; color:rgba(255,255,255,0.4); font-family:monospace; font-size:11px; line-height:1.6;">
                <div>${html(d.kodUrzadzenia)} · id=${d.idUrzadzenia}</div>
                <div>v${html(d.wersja)} build ${d.build}</div>
                <div style="opacity:0.7">Gest odblokowania: 12→9→6→3</div>
            </div>
        """.trimIndent() else ""

        /**
         * The meta refresh reloads the page every 60 s even if the probe script does not run.
         * `tlo(d.tlo)` is applied here again, so an invalid colour passed in `DaneStrony` still
         * falls back to the default. The logo is passed through `css` because it sits inside
         * `url('...')`.
         */
        return """
        <!DOCTYPE html>
        <html>
        <head>
            <meta charset="utf-8">
            <!-- Fallback: jesli JS nie zadziala, odswiez co 60s -->
            <meta http-equiv="refresh" content="60">
            <style>
                body { margin:0; padding:0; height:100vh; overflow:hidden; background:${tlo(d.tlo)}; color:white; font-family:-apple-system,BlinkMacSystemFont,'Segoe UI',sans-serif; }
                .logo { position:fixed; left:10vw; top:4vh; width:80vw; height:42vh; background:url('${css(d.logoSrc)}') center / contain no-repeat; }
                /* Lekki ciemny gradient tylko u gory i dolu - nie zaciemnia samego loga */
                .overlay { position:fixed; inset:0; background:linear-gradient(180deg, rgba(15,23,42,0.35) 0%, transparent 20%, transparent 55%, rgba(15,23,42,0.65) 100%); display:flex; flex-direction:column; align-items:center; justify-content:flex-end; padding-bottom:18vh; }
                .detail { font-size:20px; font-weight:300; opacity:0.85; text-shadow:0 2px 10px rgba(0,0,0,0.9); margin:0 0 22px 0; text-align:center; padding:0 32px; }
                .podpis { position:fixed; bottom:8px; left:0; right:0; text-align:center; color:rgba(255,255,255,0.35); font-family:monospace; font-size:11px; }
                .message { font-size:30px; font-weight:300; letter-spacing:0.04em; text-shadow:0 2px 12px rgba(0,0,0,0.9), 0 0 20px rgba(0,0,0,0.6); margin:0 0 22px 0; text-align:center; padding:0 32px; }
                .spinner { width:44px; height:44px; border:3px solid rgba(255,255,255,0.15); border-top-color:rgba(255,255,255,0.8); border-radius:50%; animation:spin 1.2s linear infinite; }
                @keyframes spin { to { transform:rotate(360deg); } }
            </style>
        </head>
        <body>
            <div class="logo"></div>
            <div class="overlay">
                <p class="message">$naglowek</p>
                $techniczneKomunikat
                <div class="spinner"></div>
            </div>
            <div class="podpis">v${html(d.wersja)} (build ${d.build}) · ${html(identyfikatorDoWystawienia)}</div>
            $debugSiec
            $debugUrzadzenie
            ${skryptSondy(d.adresZdrowia, d.adresPowrotu)}
        </body>
        </html>
        """.trimIndent()
    }

    /** Aktywna sonda: gdy serwer wroci, ekran opuszcza wygenerowana strone. */
    fun skryptSondy(adresZdrowia: String, adresPowrotu: String): String = """
        <script>
            // Aktywne probe: co 2s sprawdz czy serwer wrocil. Jak tak - reload natychmiast.
            (function() {
                var healthUrl = ${js(adresZdrowia)};
                var originalUrl = ${js(adresPowrotu)};
                function probe() {
                    // no-cors zeby pominac CORS - liczy sie czy fetch się powiedzie (TCP+HTTP)
                    // Pusty adres powrotu: ekran nie ma zapamiętanego celu, przyśle go serwer
                    // (`set_url`). `replace('')` wróciłby na adres bazowy strony, czyli w próżnię.
                    fetch(healthUrl, { method: 'GET', mode: 'no-cors', cache: 'no-store' })
                        .then(function() { if (originalUrl) window.location.replace(originalUrl); })
                        .catch(function() { setTimeout(probe, 2000); });
                }
                setTimeout(probe, 1000);
            })();
        </script>
    """.trimIndent()

    /** Strażnik milczy przy wygaszonym ekranie albo gdy czekamy na serwer na stronie czekania. */
    fun strazMilczy(
        wygaszony: Boolean,
        czekaNaSerwer: Boolean,
        naStronieCzekania: Boolean,
    ): Boolean = wygaszony || (czekaNaSerwer && naStronieCzekania)

    /** Strona zastępcza przy utracie sieci tylko wtedy, gdy na ekranie nie ma treści. */
    fun stronaZastepczaPrzyUtracieSieci(trescNaEkranie: Boolean): Boolean =
        !trescNaEkranie

    /** Cel ładowany po powrocie sieci ze strony czekania albo po nieudanym ładowaniu. */
    fun ladujCelPoPowrocieSieci(
        naStronieCzekania: Boolean,
        ladowaniePadlo: Boolean,
    ): Boolean = naStronieCzekania || ladowaniePadlo

    /** Adres do przeładowania tylko wtedy, gdy opuszcza stronę czekania. */
    fun adresPrzeladowania(cel: String?): String? =
        cel?.takeIf(::opuszczaStroneCzekania)

    /**
     * Klucz strony: host, port i ścieżka bez końcowego `/`, bez query
     * i fragmentu. Tylko dla adresów http(s).
     */
    private fun innaStronaKlucz(adres: String?): String? {
        // URI parsing errors are caught below and turned into null.
        return try {
            // A null address has no key, so `innaStrona` will answer false.
            if (adres == null) return null
            val u = URI(adres)
            val proto = u.scheme?.lowercase()
            // Schemes other than http and https, such as file or about, yield no key.
            if (proto != "http" && proto != "https") return null
            // Host lowercasing makes "A.pl" and "a.pl" give the same key.
            val host = u.host?.lowercase()
            val port = u.port
            // A trailing slash is dropped, so "/panel/" and "/panel" match and "/" becomes empty.
            // Query and fragment never enter the key.
            val path = u.path.orEmpty().trimEnd('/')
            "$host:$port$path"
        } catch (e: Exception) {
            // An unparsable address is treated like a non-http one.
            null
        }
    }

    fun innaStrona(poprzedni: String?, nowy: String?): Boolean {
        // An old address without a key, including null, never counts as a change.
        val stary = innaStronaKlucz(poprzedni) ?: return false
        // The same applies when the new address has no key.
        val nowyKlucz = innaStronaKlucz(nowy) ?: return false
        // Przejście na `/login` nie liczy się jako inna strona.
        if (nowyKlucz.endsWith("/login")) return false
        // Equal keys mean only the query, fragment, case or a trailing slash changed.
        return stary != nowyKlucz
    }

    /**
     * Próba sieci po ciszy dłuższej niż `CISZA_DO_PROBY_SIECI_MS` albo przy
     * `szczebel > 0`, nie częściej niż co `ODSTEP_PROBY_SIECI_MS`.
     */
    fun sprawdzSiec(ciszaMs: Long?, szczebel: Int, odOstatniejProbyMs: Long): Boolean {
        // The silence must be strictly longer than 60000 ms, so exactly 60000 does not count. When
        // `ciszaMs` is null, only `szczebel > 0` can trigger a probe.
        val bylaZapowiedz = (ciszaMs != null && ciszaMs > CISZA_DO_PROBY_SIECI_MS) || szczebel > 0
        // Without one of those triggers the elapsed time is not checked at all.
        if (!bylaZapowiedz) return false
        // Rate limit: with 90000 ms of silence, 15000 ms since the last probe gives false and
        // 20000 ms gives true.
        return odOstatniejProbyMs >= ODSTEP_PROBY_SIECI_MS
    }

    /** Tylko adres http(s) opuszcza stronę czekania. */
    fun opuszczaStroneCzekania(url: String?): Boolean =
        url != null && (url.startsWith("http://", ignoreCase = true) || url.startsWith("https://", ignoreCase = true))

    /** W trybie technicznym pełny identyfikator, inaczej tylko jego ostatnie 4 znaki. */
    fun identyfikatorWPodpisie(hardwareId: String, technicznie: Boolean): String {
        // Trimming is done first, so surrounding spaces neither count towards the four characters
        // nor appear in the footer.
        val id = hardwareId.trim()
        // Identifiers of four or fewer characters are shown whole. For example, "ABCDEF12" becomes
        // "…EF12".
        return if (technicznie || id.length <= 4) id else "…${id.takeLast(4)}"
    }

    /** Nagłówek „Łączenie z systemem” z nazwą systemu, jeśli jest podana. */
    fun naglowek(nazwaSystemu: String): String {
        // A blank name after trimming selects the ellipsis-only heading.
        val nazwa = nazwaSystemu.trim()
        // The name is escaped because `strona` inserts the heading into HTML unchanged.
        return if (nazwa.isEmpty()) "Łączenie z systemem…"
               else "Łączenie z systemem ${html(nazwa)}"
    }

    /** Literał JS; `</` zamieniony, by nie zamknąć tagu `<script>`. */
    fun js(tekst: String): String =
        JSONObject.quote(tekst).replace("</", "<\\/")

    /** Usuwa znaki, które mogłyby wyjść poza `url('...')` w CSS. */
    fun css(tekst: String): String =
        tekst.filterNot { it == '\'' || it == '\\' || it == '\n' || it == '\r' || it == ')' }

    /** Zamienia znaki specjalne HTML na encje. */
    fun html(tekst: String): String {
        // Escapes character by character, including both quote kinds, so the result can sit inside
        // single- or double-quoted attributes as well as element text.
        val sb = StringBuilder()
        for (c in tekst) {
            // `&` is replaced like the other characters, so existing entities get escaped again.
            // For example, "&lt;" becomes "&amp;lt;".
            when (c) {
                '&' -> sb.append("&amp;")
                '<' -> sb.append("&lt;")
                '>' -> sb.append("&gt;")
                '"' -> sb.append("&quot;")
                '\'' -> sb.append("&#39;")
                else -> sb.append(c)
            }
        }
        // Characters not listed above, including non-ASCII ones, are copied unchanged.
        return sb.toString()
    }
}
