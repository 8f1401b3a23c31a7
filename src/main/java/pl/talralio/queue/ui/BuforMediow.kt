/*
 * Keeps media files in a disk cache whose byte ceiling is fixed when the instance is created, and
 * evicts the files with the oldest last-modified time first. An address becomes a cache key only
 * when it points at the configured server and its path matches `/media/<32 hex>.<ext>` with no
 * query. Writes go to a `.czesc` temporary file that is renamed once complete. Reads build
 * HTTP-style responses: 200 for the whole file, 206 for a byte range, or 416. Background downloads
 * run one at a time on a single daemon thread, and one instance per process is shared through `w`.
 */
package pl.talralio.queue.ui

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.net.URI
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.min

/**
 * Bufor plików mediów (zdjęć i filmów) na dysku pamięci wewnętrznej.
 *
 * - Limit zależy od pojemności dysku, nie jest sztywny. Patrz [limitZ].
 * - Po przekroczeniu limitu kasujemy od NAJSTARSZYCH (po czasie ostatniego dostępu).
 * - Tylko ten sam serwer: klucz bufora powstaje WYŁĄCZNIE ze ścieżki
 *   `/media/<32 hex>.ext` adresu zgodnego ze schematem, hostem i portem serwera.
 * - Odpowiedzi obsługują nagłówek `Range` ze statusem 206.
 */
class BuforMediow(
    private val katalog: File,
    /** Sufit zajętości — liczony z wolnego miejsca w momencie startu (zobacz [w]). */
    val limitBajtow: Long,
) {
    /** Jeden wątek szeregowego bufora; pobrania w tle idą po kolei. */
    private val wykonawca: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "BuforMediow").apply { isDaemon = true }
    }
    /**
     * Names queued or being downloaded. `add` returns false for a name already present, so a
     * duplicate request is dropped until the first finishes.
     */
    private val pobierane = Collections.synchronizedSet(mutableSetOf<String>())

    /**
     * Pobiera [nazwa] do bufora w tle jednym wątkiem: jeśli jest już w buforze
     * — nic; jeśli już leci — nic. Błędy pobrania są pomijane.
     */
    fun pobierzWTle(nazwa: String, pobranie: () -> Unit) {
        // Nothing is queued when the name is already a complete file or is already in `pobierane`.
        if (maPlik(nazwa) || !pobierane.add(nazwa)) return
        wykonawca.execute {
            try {
                pobranie()
            } catch (_: Exception) {
                // celowo: błąd pobrania w tle jest cichy
            } finally {
                // Removing the name in `finally` lets a failed download be retried by a later
                // call.
                pobierane.remove(nazwa)
            }
        }
    }

    /**
     * Klucz bufora dla adresu z treści — null, gdy adres nie jest „nasz”.
     * Sprawdzane są zarówno schemat, host i port, jak i wzorzec ścieżki.
     */
    fun nazwaDla(url: String, serwer: String): String? = try {
        // Any exception while parsing or comparing the addresses makes the result null.
        val mnie = URI(url)
        val serwerURI = URI(serwer.trim())
        val tenSam = mnie.scheme in setOf("http", "https") &&
            mnie.host.equals(serwerURI.host, ignoreCase = true) &&
            (if (mnie.port == -1 && serwerURI.port == -1) true else port(mnie) == port(serwerURI)) &&
            mnie.rawQuery == null
        if (!tenSam) null else {
            // The key is the hex part plus the extension, such as `<hex>.mp4`, with the `/media/`
            // prefix dropped.
            val m = SCIEZKA.find(mnie.rawPath ?: "")
            m?.let { "${it.groupValues[1]}.${it.groupValues[2]}" }
        }
    } catch (_: Exception) { null }

    private fun port(u: URI) = when {
        u.port != -1 -> u.port
        u.scheme == "https" -> 443
        else -> 80
    }

    fun plik(nazwa: String) = File(katalog, nazwa)

    fun maPlik(nazwa: String): Boolean = plik(nazwa).isFile

    /** Odpowiedź z pliku w buforze; null, gdy pliku nie ma. */
    fun odpowiedz(nazwa: String, zakres: String?): Odpowiedz? = try {
        // Only `IOException` becomes null; any other exception reaches the caller.
        odpowiedzZDysku(nazwa, zakres)
    } catch (_: IOException) {
        // plik mógł zniknąć w trakcie odczytu
        null
    }

    private fun odpowiedzZDysku(nazwa: String, zakres: String?): Odpowiedz? {
        val plik = plik(nazwa)
        if (!plik.isFile) return null
        // LRU liczy się od czasu ostatniego DOSTĘPU, nie zapisu.
        plik.setLastModified(System.currentTimeMillis())
        val dlugosc = plik.length()
        val typ = TYPY[nazwa.substringAfterLast('.')] ?: "application/octet-stream"
        val wspolne = mapOf(
            "Accept-Ranges" to "bytes",
            "Cache-Control" to "public, max-age=31536000, immutable",
        )
        // Only the first range of a multi-range header is used: `bytes=0-99,200-299` becomes
        // `0-99`. A header without the `bytes=` prefix counts as absent and gets a full 200.
        val naglowekZakresu = zakres?.trim()?.takeIf { it.startsWith("bytes=") }
            ?.removePrefix("bytes=")?.substringBefore(',')
        if (naglowekZakresu == null) {
            return Odpowiedz(200, "OK", typ, wspolne + ("Content-Length" to "$dlugosc"),
                FileInputStream(plik))
        }
        // `500-` splits into ("500", ""), and `-200` splits into ("", "200").
        val (od, dokad) = naglowekZakresu.split('-', limit = 2).let {
            it[0].trim() to it.getOrElse(1) { "" }.trim()
        }
        val (start, koniec) = when {
            // Suffix form: for a 1000-byte file, `-200` gives 800..999, and a suffix longer than
            // the file starts at 0. A non-numeric suffix becomes 0, so start equals the length and
            // the request gets 416.
            od.isEmpty() -> { // „ostatnie N bajtów"
                val ile = dokad.toLongOrNull() ?: 0L
                (dlugosc - ile).coerceAtLeast(0) to dlugosc - 1
            }
            else -> (od.toLongOrNull() ?: -1L) to (dokad.toLongOrNull()?.coerceAtMost(dlugosc - 1) ?: dlugosc - 1)
        }
        // For an empty file no start lies in `0 until 0`, so every range request gets 416.
        if (start !in 0 until dlugosc || koniec < start) {
            return Odpowiedz(416, "Range Not Satisfiable", typ,
                wspolne + ("Content-Range" to "bytes */$dlugosc"), ByteArrayInputStream(ByteArray(0)))
        }
        // Both ends are inclusive, so 800..999 is 200 bytes.
        val ile = koniec - start + 1
        return Odpowiedz(
            206, "Partial Content", typ,
            wspolne + mapOf("Content-Range" to "bytes $start-$koniec/$dlugosc", "Content-Length" to "$ile"),
            Wycinek(plik, start, ile),
        )
    }

    fun zajete(): Long = komplety().sumOf(File::length)

    fun liczbaPlikow(): Int = komplety().size

    /**
     * Kompletne pliki bufora. Pliki `.czesc` (niedokończone zapisy) nie liczą
     * się do zajętości ani do LRU.
     */
    private fun komplety(): List<File> =
        katalog.listFiles()?.filter { it.isFile && !it.name.endsWith(ROZSZERZENIE_CZESCI) } ?: emptyList()

    /**
     * Zapisuje strumień do bufora. Gdy rozmiar jest nieznany (ujemny), zapis
     * przerywa się po przekroczeniu limitu bufora.
     */
    @Synchronized
    fun zapisz(nazwa: String, rozmiar: Long, zrodlo: InputStream): Boolean {
        // An existing file counts as success without reading `zrodlo`.
        if (maPlik(nazwa)) return true
        // A negative `rozmiar` means the size is unknown and passes this check. A declared size
        // above the whole ceiling fails at once.
        if (rozmiar > limitBajtow) return false
        katalog.mkdirs()
        // Space is freed ahead of the write only for a known positive size. Other writes rely on
        // the eviction after the rename.
        if (rozmiar > 0) zrobMiejsce(rozmiar)
        var zapisane = 0L
        try {
            // Zapis idzie do pliku tymczasowego i dopiero po całości jest
            // podmieniany przez `renameTo`, więc nie zostaje pół pliku.
            val czesc = File(katalog, nazwa + ROZSZERZENIE_CZESCI)
            czesc.outputStream().use { wyj ->
                val bufor = ByteArray(256 * 1024)
                var n: Int
                while (zrodlo.read(bufor).also { n = it } >= 0) {
                    zapisane += n
                    // Bytes are counted before writing, so a stream longer than the ceiling aborts
                    // the write. For an unknown size this is the only bound.
                    if (zapisane > limitBajtow) throw IOException("plik większy niż bufor")
                    wyj.write(bufor, 0, n)
                }
            }
            // Gdy serwer podał długość, urwany strumień nie może awansować na „kompletny".
            if (rozmiar >= 0 && zapisane != rozmiar) throw IOException("niepełny plik: $zapisane z $rozmiar")
            // If the rename fails, the catch block deletes the temporary file.
            if (!czesc.renameTo(plik(nazwa))) throw IOException("nie podmieniłem $nazwa")
            // The new file has the newest modification time, so this pass evicts older files first
            // if the total now exceeds the ceiling.
            zrobMiejsce(0)
            return true
        } catch (_: Exception) {
            // Niedokończony plik tymczasowy jest usuwany.
            File(katalog, nazwa + ROZSZERZENIE_CZESCI).delete()
            // Every failure reports false and the exception itself is dropped.
            return false
        }
    }

    /** Kasuje od najstarszego, póki nowy plik [miesce] bajtów nie zmieści się w limicie. */
    private fun zrobMiejsce(miesce: Long) {
        // Sorted so the oldest modification time comes first.
        val kandydaci = komplety().sortedBy { it.lastModified() }.toMutableList()
        var zajetosc = kandydaci.sumOf(File::length)
        // The loop ends when no candidates remain, even if space is still short.
        while (kandydaci.isNotEmpty() && zajetosc + miesce > limitBajtow) {
            val najstarszy = kandydaci.removeAt(0)
            zajetosc -= najstarszy.length()
            najstarszy.delete()
        }
    }

    /** Gotowa odpowiedź HTTP: status, powód, typ treści, nagłówki i strumień treści. */
    class Odpowiedz(val status: Int, val powod: String, val typ: String, val naglowki: Map<String, String>, val tresc: InputStream)

    /** Fragment pliku do Range — bez ładowania go w całości do RAM-u. */
    private class Wycinek(plik: File, od: Long, private var zostalo: Long) : InputStream() {
        /**
         * The file stays open from construction until `close`.
         */
        private val f = RandomAccessFile(plik, "r").apply { seek(od) }
        override fun read(): Int {
            if (zostalo <= 0) return -1
            val b = f.read()
            if (b >= 0) zostalo--
            return b
        }
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (zostalo <= 0) return -1
            // The read length is capped at the bytes left in the range. The minimum never exceeds
            // `len`, so converting it to `Int` is lossless.
            val n = f.read(b, off, minOf(len.toLong(), zostalo).toInt())
            if (n > 0) zostalo -= n
            return n
        }
        override fun skip(n: Long): Long {
            if (n <= 0 || zostalo <= 0) return 0
            val ile = minOf(n, zostalo)
            f.seek(f.filePointer + ile); zostalo -= ile; return ile
        }
        /**
         * Reports the bytes left in the range, capped at `Int.MAX_VALUE`.
         */
        override fun available() = minOf(zostalo, Int.MAX_VALUE.toLong()).toInt()
        override fun close() = f.close()
    }

    companion object {
        private const val ROZSZERZENIE_CZESCI = ".czesc"
        /** Rezerwa zostawiana dyskowi przy liczeniu sufitu. */
        const val ZAPAS_SYSTEMU = 1L shl 30 // 1 GiB
        /** Udział używalnych bajtów przydzielony samemu tylko buforowi mediów. */
        const val CZESC_WOLNEGO = 0.7

        /**
         * Only lowercase hex and these six extensions match. The extension also picks the content
         * type from `TYPY`.
         */
        private val SCIEZKA = Regex("^/media/([0-9a-f]{32})\\.(mp4|webm|jpg|png|gif|webp)$")
        /** Content-type z rozszerzenia — znamy tylko stałe formaty serwera. */
        val TYPY = mapOf(
            "mp4" to "video/mp4", "webm" to "video/webm",
            "jpg" to "image/jpeg", "png" to "image/png",
            "gif" to "image/gif", "webp" to "image/webp",
        )

        /**
         * Sufit bufora z wolnego miejsca i tego, co już zajął, z rezerwą systemu.
         */
        fun limitZ(wolneBajty: Long, zajeteBajty: Long): Long {
            val dostepne = wolneBajty + zajeteBajty
            // Bytes already held by the cache are added back in, so the cache's own files do not
            // shrink its ceiling. With 10 GiB free and nothing used, the result is min(7 GiB, 9
            // GiB) = 7 GiB. With 2 GiB free it is min(1.4 GiB, 1 GiB) = 1 GiB. Below 1 GiB the
            // result is 0, and any known positive size is then rejected.
            return max(0L, min((dostepne * CZESC_WOLNEGO).toLong(), dostepne - ZAPAS_SYSTEMU))
        }

        @Volatile
        private var wspolny: BuforMediow? = null

        /** Jeden bufor na proces, tworzony przy pierwszym użyciu. */
        fun w(filesDir: File): BuforMediow = wspolny ?: synchronized(this) {
            wspolny ?: run {
                val katalog = File(filesDir, "media")
                // The sum counts every file in the directory, including leftover `.czesc` files.
                val zajete = katalog.listFiles()?.filter { it.isFile }?.sumOf { it.length() } ?: 0L
                BuforMediow(katalog, limitZ(filesDir.usableSpace, zajete)).also { wspolny = it }
            }
        }
    }
}
