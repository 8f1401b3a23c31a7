/*
 * Keeps a disk cache of logo images so printing never waits on the network. plikDoDruku and
 * plikNaEkran only read the cache. plikDoDruku also calls zlec, which hands pobierzTeraz to the
 * injected background runner. pobierzTeraz downloads under one lock, checks size and image
 * content, writes through a renamed temporary file and deletes the other non-.tmp files. Failures
 * are timestamped in nieudane and pause retries for ten minutes, while zlecone stops the same
 * address being queued twice.
 */
package pl.talralio.queue.service.hardware

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

/**
 * Lokalny bufor logo.
 *
 * Plik logo trzymany jest w [katalog] pod nazwą będącą skrótem SHA-256
 * adresu. Druk nigdy nie pobiera z sieci: brak lub nieświeży plik
 * zleca pobranie w tle przez [wTle]. Zależności (pobieranie, sprawdzanie
 * obrazu, wątek tła, zegar) są wstrzykiwane przez argumenty.
 */
class BuforLogo(
    private val katalog: File,
    private val pobierz: (pelnyAdres: String) -> ByteArray,
    private val czyObraz: (bajty: ByteArray) -> Boolean,
    private val wTle: (zadanie: Runnable) -> Unit,
    private val zegar: () -> Long = System::currentTimeMillis,
) {

    /** Czas ostatniej nieudanej próby pobrania dla adresu. */
    private val nieudane = ConcurrentHashMap<String, Long>()

    /** Adresy zlecone do pobrania, jeszcze nieukończone — chroni przed
     *  podwójnym zleceniem tego samego adresu. */
    private val zlecone: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Serializuje pobieranie i zapis do bufora ([pobierzTeraz]). */
    private val blokada = Any()

    /**
     * The name is the hex SHA-256 of the address, so any address maps to a fixed 64-character name
     * with no path separators.
     */
    private fun plik(adres: String) = File(katalog, kluczBufora(adres))

    /**
     * Fresh means a non-empty file stamped within 24 hours. zapisz sets lastModified from zegar,
     * so one clock governs both writing and checking.
     */
    private fun swiezy(p: File): Boolean =
        p.isFile && p.length() > 0 && zegar() - p.lastModified() <= ODSWIEZ_PO_MS

    companion object {
        const val MAKS_BAJTOW: Long = 5L * 1024 * 1024
        const val MAKS_PIKSELI: Long = 4000L * 4000L
        /**
         * Allows one segment directly under /media/ made of letters, digits, dot, underscore or
         * hyphen. The lookahead rejects any '..'. For example, /media/logo.png matches and
         * /media/a/b.png does not.
         */
        const val WZOR_ADRESU_LOGO = "^/media/(?!.*\\.\\.)[A-Za-z0-9._-]+$"
        private val ADRES_LOGO = Regex(WZOR_ADRESU_LOGO)

        const val PRZERWA_PO_PORAZCE_MS: Long = 10L * 60 * 1000
        const val ODSWIEZ_PO_MS: Long = 24L * 60 * 60 * 1000

        /** Pełny adres logo: [apiBase] bez końcowego `/` połączony z adresem
         *  względnym pod `/media/`; null dla pustego lub niedopuszczalnego
         *  adresu albo pustej bazy. */
        fun pelnyAdres(url: String?, apiBase: String): String? {
            val u = (url?.trim()).orEmpty()
            if (!ADRES_LOGO.matches(u)) return null
            // For example, url " /media/x.png " with base "srv/api/" gives "srv/api/media/x.png".
            val baza = apiBase.trim().trimEnd('/')
            return if (baza.isEmpty()) null else baza + u
        }

        fun kluczBufora(adres: String): String = MessageDigest.getInstance("SHA-256")
            .digest(adres.toByteArray())
            .joinToString("") { "%02x".format(it) }

        /**
         * Czyta cały strumień, ale zwraca null, gdy łączna liczba
         * przeczytanych bajtów przekroczy [max].
         */
        fun czytajOgraniczone(wejscie: java.io.InputStream, max: Long): ByteArray? {
            val wyjscie = java.io.ByteArrayOutputStream()
            val bufor = ByteArray(16 * 1024)
            var razem = 0L
            while (true) {
                val n = wejscie.read(bufor)
                if (n < 0) break
                razem += n
                // Checked before writing, so at most one 16 KiB chunk past max is read. The caller
                // keeps ownership of the stream.
                if (razem > max) return null
                wyjscie.write(bufor, 0, n)
            }
            return wyjscie.toByteArray()
        }

        /** Dodatnie wymiary o łącznej liczbie pikseli nie większej niż [MAKS_PIKSELI]. */
        fun wymiaryDopuszczalne(szer: Int, wys: Int): Boolean =
            szer > 0 && wys > 0 && szer.toLong() * wys <= MAKS_PIKSELI
    }

    /** Plik do druku. Nigdy nie pobiera na tym wątku: brak pliku → null
     *  i pobranie w tle; nieświeży plik jest zwracany, a odświeżenie
     *  zlecane w tle. */
    fun plikDoDruku(adres: String): File? {
        val p = plik(adres)
        // A stale file is still returned, so printing uses the old logo while the refresh runs.
        if (p.isFile && p.length() > 0) {
            if (!swiezy(p)) zlec(adres)
            return p
        }
        zlec(adres)
        return null
    }

    /** Plik do podglądu na ekranie; niczego nie zleca. */
    fun plikNaEkran(adres: String): File? {
        val p = plik(adres)
        return if (p.isFile && p.length() > 0) p else null
    }

    /** Zleca pobranie w tle, chyba że niedawno się nie udało
     *  albo pobranie tego adresu już trwa. */
    private fun zlec(adres: String) {
        val porazka = nieudane[adres]
        // For example, a failure 3 minutes ago blocks scheduling until 10 minutes have passed.
        if (porazka != null && zegar() - porazka < PRZERWA_PO_PORAZCE_MS) return
        // add returns false while the address is pending, so concurrent callers queue at most one
        // task.
        if (!zlecone.add(adres)) return
        try {
            wTle(Runnable {
                try {
                    pobierzTeraz(adres)
                } catch (e: Throwable) {
                    // Any exception from pobierz, czyObraz or the write starts the retry pause.
                    nieudane[adres] = zegar()
                } finally {
                    zlecone.remove(adres)
                }
            })
        } catch (e: Throwable) {
            // If the runner itself throws, the pending mark is dropped so the address can be
            // queued again.
            zlecone.remove(adres)
        }
    }

    private fun pobierzTeraz(adres: String) {
        synchronized(blokada) {
            val p = plik(adres)
            // Rechecked under the lock because the file may have become fresh since scheduling.
            if (!swiezy(p)) {
                val bajty = pobierz(adres)
                // Oversized or rejected bytes count as a failure, and any cached file is kept.
                if (bajty.size <= MAKS_BAJTOW && czyObraz(bajty)) {
                    zapisz(p, bajty)
                    nieudane.remove(adres)
                    usunInneNiz(p)
                } else {
                    nieudane[adres] = zegar()
                }
            }
        }
    }

    /** Zapis przez plik tymczasowy i zmianę nazwy. */
    private fun zapisz(p: File, bajty: ByteArray) {
        katalog.mkdirs()
        val tymczasowy = File(katalog, p.name + ".tmp")
        tymczasowy.writeBytes(bajty)
        // If the rename fails while the target exists, the old file is deleted and the rename
        // retried.
        if (!tymczasowy.renameTo(p)) {
            p.delete()
            tymczasowy.renameTo(p)
        }
        // Stamps with zegar, not the file system clock, so swiezy compares like with like.
        p.setLastModified(zegar())
    }

    /** Usuwa z katalogu wszystkie pliki poza bieżącym i plikami `.tmp`. */
    private fun usunInneNiz(biezacy: File) {
        katalog.listFiles()?.forEach { f ->
            if (f.isFile && f.name != biezacy.name && !f.name.endsWith(".tmp")) {
                f.delete()
            }
        }
    }

    /**
     * Writes straight into the cache, skipping download, validation and pruning.
     */
    internal fun zapiszDoTestu(adres: String, bajty: ByteArray) {
        zapisz(plik(adres), bajty)
    }
}
