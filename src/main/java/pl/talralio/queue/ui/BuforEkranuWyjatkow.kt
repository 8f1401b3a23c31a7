package pl.talralio.queue.ui

import java.io.File
import java.io.IOException
import pl.talralio.queue.service.hardware.BuforLogo

/**
 * Lokalny schowek ekranu wyjątków: opis, strony momentów i logotyp
 * pobrane z serwera.
 *
 * Komplet z innego serwera nie jest zwracany: [PLIK_ADRESU] pamięta,
 * skąd pochodzą pliki.
 */
class BuforEkranuWyjatkow(private val katalog: File) {

    inner class Komplet(
        private val miejsce: File,
        val adres: String,
        val opis: EkranWyjatkow.Opis
    ) {
        fun strona(moment: String): String? =
            try {
                plikStrony(miejsce, moment).takeIf { it.isFile }?.readText(Charsets.UTF_8)
            } catch (_: Exception) {
                null
            }

        /** Plik logotypu, o ile bufor przechowuje go poprawnie. */
        fun plikLogo(): File? =
            File(miejsce, PLIK_LOGO).takeIf { EkranOffline.buforPoprawny(it) }
    }

    enum class Wynik { BEZ_ZMIAN, POBRANE, BLAD }

    /** Domyślne miejsce bufora w katalogu plików aplikacji. */
    companion object {
        fun w(filesDir: File): BuforEkranuWyjatkow =
            BuforEkranuWyjatkow(File(filesDir, "ekran-wyjatkow"))

        const val ADRES_OPISU = "/api/ekrany-wyjatkow"
        const val PLIK_OPISU = "opis.json"
        const val PLIK_LOGO = "logo"
        const val PLIK_ADRESU = "adres"
        const val PLIK_BIEZACY = "biezacy"
        private const val PREFIKS_KOMPLETU = "komplet-"

        // Odświeżanie bufora odbywa się po jednym na raz.
        private val blokada = Any()
    }

    /** Aktualny komplet wskazany przez plik [PLIK_BIEZACY]; null, gdy go brak lub jest uszkodzony. */
    fun komplet(): Komplet? =
        try {
            val wskaznik = File(katalog, PLIK_BIEZACY).takeIf { it.isFile }?.readText()?.trim()
            val miejsce = File(katalog, wskaznik.orEmpty())
            if (!wskaznik.orEmpty().startsWith(PREFIKS_KOMPLETU) || !miejsce.isDirectory) {
                null
            } else {
                val opis = EkranWyjatkow.parsujOpis(File(miejsce, PLIK_OPISU).readText(Charsets.UTF_8))
                if (opis == null) {
                    null
                } else {
                    Komplet(miejsce, File(miejsce, PLIK_ADRESU).readText().trim(), opis)
                }
            }
        } catch (_: Exception) {
            null
        }

    /** Komplet tylko wtedy, gdy pochodzi z serwera [apiUrl]. */
    fun kompletDla(apiUrl: String): Komplet? =
        komplet()?.takeIf { it.adres.trimEnd('/') == apiUrl.trim().trimEnd('/') }

    /**
     * Pobiera opis, strony i logo z serwera i podmienia bufor.
     * Pliki lądują w świeżym katalogu, a to, co kiosk dostaje, zmienia
     * dopiero podmiana wskaźnika — błąd pobierania zostawia stary bufor.
     */
    fun odswiez(apiUrl: String, pobierz: (String) -> ByteArray): Wynik = synchronized(blokada) {
        val serwer = apiUrl.trim().trimEnd('/')
        if (serwer.isEmpty()) return Wynik.BLAD
        return try {
            val surowy = String(pobierz("$serwer$ADRES_OPISU"), Charsets.UTF_8)
            val opis = EkranWyjatkow.parsujOpis(surowy) ?: return Wynik.BLAD
            val aktualny = komplet()
            if (
                !EkranWyjatkow.trzebaPobrac(
                    aktualny?.opis?.wersja, aktualny?.adres, opis.wersja, serwer
                )
            ) {
                return Wynik.BEZ_ZMIAN
            }
            // Strony i logo najpierw do pamięci — nic nie zatrze trzymanego kompletu,
            // gdyby któryś fetch spadł w połowie.
            val strony = opis.momenty.values
                .filter { it.wlaczony }
                .associate { moment ->
                    val adres = moment.adres.takeIf { it.startsWith("/") }
                        ?: "/ekrany/${moment.kod}"
                    moment.kod to String(pobierz("$serwer$adres"), Charsets.UTF_8)
                }
            val logo = BuforLogo.pelnyAdres(opis.logoUrl, serwer)?.let { url ->
                // Pobrany logotyp musi być obrazem, inaczej całe odświeżenie kończy się błędem.
                pobierz(url).takeIf(EkranOffline::jestObrazem) ?: return Wynik.BLAD
            }
            zapisz(serwer, surowy, strony, logo)
            Wynik.POBRANE
        } catch (_: Exception) {
            Wynik.BLAD
        }
    }

    private fun zapisz(
        serwer: String,
        opis: String,
        strony: Map<String, String>,
        logo: ByteArray?
    ) {
        katalog.mkdirs()
        val nazwa = "$PREFIKS_KOMPLETU${System.nanoTime()}"
        val miejsce = File(katalog, nazwa)
        try {
            if (!miejsce.mkdirs()) throw IOException("$miejsce")
            File(miejsce, PLIK_OPISU).writeText(opis, Charsets.UTF_8)
            File(miejsce, PLIK_ADRESU).writeText(serwer)
            strony.forEach { (kod, html) -> plikStrony(miejsce, kod).writeText(html, Charsets.UTF_8) }
            logo?.let { File(miejsce, PLIK_LOGO).writeBytes(it) }
            // ATOMOWE podmienienie: wskaźnik przez plik tymczasowy + rename,
            // dopiero A PO nim — sprzątanie (bez podmienienia nic się nie kasuje).
            val wskaznik = File(katalog, "$PLIK_BIEZACY.tmp")
            wskaznik.writeText(nazwa)
            if (!wskaznik.renameTo(File(katalog, PLIK_BIEZACY))) throw IOException("")
        } catch (e: Exception) {
            miejsce.deleteRecursively()
            throw e
        }
        katalog.listFiles()
            ?.filter { it.name.startsWith(PREFIKS_KOMPLETU) && it.name != nazwa }
            ?.forEach { it.deleteRecursively() }
    }

    private fun plikStrony(miejsce: File, kod: String): File {
        val plik = File(miejsce, "$kod.html")
        val baza = miejsce.canonicalFile.path + File.separator
        if (!plik.canonicalFile.path.startsWith(baza)) throw IOException(kod)
        return plik
    }
}
