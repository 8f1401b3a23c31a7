/*
 * Resolves a facility logo address against the configured API base and serves it from one of two
 * caches in app storage: one for the normal logo and one for a dark-background variant. The cached
 * files are used for printed tickets and for on-screen preview. Both caches share one HTTP client
 * and one background thread, download with a 5 MiB cap, and use czyObraz as their acceptance
 * check. Every public method turns errors into null or a log line, so a missing logo never stops a
 * ticket. For printing, raster decodes the cached file at a reduced sample size into ARGB pixels
 * for ObrazNaDruk.
 */
package pl.talralio.queue.service.hardware

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import pl.talralio.queue.config.AppConfig

/**
 * Logo placówki do nagłówka wydruku biletu.
 *
 * Logo spod adresu z biblioteki mediów trafia do [BuforLogo], a pobieranie idzie w tle,
 * więc brak logo w buforze nie blokuje wydruku — bilet wychodzi wtedy bez logo.
 */
class LogoPlacowki private constructor(private val ctx: Context) {

    /**
     * Timeouts bound a stalled server: 5 s to connect, 10 s between reads and 20 s for the whole
     * call, so one download cannot hold the worker thread indefinitely.
     */
    private val klient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * One daemon thread runs downloads for both caches one at a time, in submission order, and
     * does not keep the process alive.
     */
    private val watekTla = Executors.newSingleThreadExecutor { r ->
        Thread(r, "logo-placowki").apply { isDaemon = true }
    }

    /**
     * Cache for the normal logo, kept under the app-private filesDir; its downloads are handed to
     * watekTla through planuj instead of running on the caller's thread.
     */
    private val bufor = BuforLogo(
        katalog = File(ctx.filesDir, "logo-placowki"),
        pobierz = ::pobierzZSieci,
        czyObraz = ::czyObraz,
        wTle = { zadanie -> watekTla.execute(zadanie) },
    )

    // Oddzielny bufor na wariant logo pod ciemne tło.
    private val buforCiemny = BuforLogo(
        katalog = File(ctx.filesDir, "logo-placowki-ciemne"),
        pobierz = ::pobierzZSieci,
        czyObraz = ::czyObraz,
        wTle = { zadanie -> watekTla.execute(zadanie) },
    )

    /**
     * Plik logo do druku. `null` = jeszcze nie w buforze, adres spoza biblioteki mediów
     * albo błąd bufora — logo pomijamy w tym wydruku.
     */
    fun plik(url: String): File? = try {
        // The config is read on every call, so a changed API base takes effect without recreating
        // the singleton.
        val adres = BuforLogo.pelnyAdres(url, AppConfig(ctx).apiUrl)
        if (adres != null) bufor.plikDoDruku(adres) else null
    } catch (t: Throwable) {
        Log.w(TAG, "logo: bufor niedostępny: ${t.message}")
        null
    }

    /** Przygotowuje w buforze wariant logo pod ciemne tło; wynik nie jest zwracany. */
    fun pobierzCiemne(url: String) {
        try {
            // The returned file is ignored; the call matters only because plikDoDruku schedules
            // the fetch when the dark variant is absent.
            val adres = BuforLogo.pelnyAdres(url, AppConfig(ctx).apiUrl) ?: return
            buforCiemny.plikDoDruku(adres)
        } catch (t: Throwable) {
            Log.w(TAG, "logo na ciemne tło: bufor niedostępny: ${t.message}")
        }
    }

    /** Logo pod ciemne tło do podglądu biletu na ekranie; `null` przy braku lub błędzie. */
    fun plikCiemnyNaEkran(url: String): File? = try {
        val adres = BuforLogo.pelnyAdres(url, AppConfig(ctx).apiUrl)
        if (adres != null) buforCiemny.plikNaEkran(adres) else null
    } catch (t: Throwable) {
        // Unlike plik, preview failures are dropped without a log line.
        null
    }

    /** Logo do podglądu biletu na ekranie; `null` przy braku lub błędzie. */
    fun plikNaEkran(url: String): File? = try {
        val adres = BuforLogo.pelnyAdres(url, AppConfig(ctx).apiUrl)
        if (adres != null) bufor.plikNaEkran(adres) else null
    } catch (t: Throwable) {
        null
    }

    /**
     * Logo jako raster do druku na polu o szerokości [poleDruku], wyrównany wg [align].
     * `null` = jeszcze nie w buforze, adres spoza biblioteki mediów, obraz niedopuszczalny
     * albo błąd — bilet wychodzi bez logo.
     */
    fun raster(url: String, poleDruku: Int, wysokosc: Int, align: TextAlign): Raster? = try {
        val adres = BuforLogo.pelnyAdres(url, AppConfig(ctx).apiUrl)
        when {
            adres == null -> {
                Log.w(TAG, "logo pominięte: adres spoza biblioteki mediów '$url'")
                null
            }
            else -> {
                // Only the normal-background cache feeds print rasters; the dark variant is not
                // used by raster.
                val plik = bufor.plikDoDruku(adres)
                if (plik == null) {
                    Log.i(TAG, "logo pominięte w tym wydruku: brak w buforze, pobieram w tle ($adres)")
                    // plikDoDruku sam zaplanował pobranie
                    null
                } else {
                    dekoduj(plik, poleDruku, wysokosc, align)
                }
            }
        }
    } catch (t: Throwable) {
        Log.w(TAG, "logo pominięte: ${t.message}")
        null
    }

    /**
     * Blocking download on the calling thread; use closes the response on every exit path,
     * including the throws below.
     */
    private fun pobierzZSieci(adres: String): ByteArray =
        klient.newCall(Request.Builder().url(adres).build()).execute().use { odp ->
            val cialo = odp.body
            if (!odp.isSuccessful || cialo == null) throw IOException("HTTP ${odp.code} dla $adres")
            // Rejects early when the server declares more than 5 MiB; an unknown length (-1)
            // passes here and is caught by the bounded read below.
            if (cialo.contentLength() > BuforLogo.MAKS_BAJTOW)
                throw IOException("plik za duży (${cialo.contentLength()} B)")
            // The same 5 MiB limit is applied while reading; a null from czytajOgraniczone is
            // reported as an oversized file.
            cialo.byteStream().use { BuforLogo.czytajOgraniczone(it, BuforLogo.MAKS_BAJTOW) }
                ?: throw IOException("plik większy niż ${BuforLogo.MAKS_BAJTOW} B")
        }

    private fun czyObraz(bajty: ByteArray): Boolean {
        // A bounds-only decode reads the header without allocating pixels; for non-image bytes
        // outWidth and outHeight are -1, and wymiaryDopuszczalne makes the decision.
        val opcje = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bajty, 0, bajty.size, opcje)
        return BuforLogo.wymiaryDopuszczalne(opcje.outWidth, opcje.outHeight).also { ok ->
            if (!ok) Log.w(TAG, "logo odrzucone: nie obraz albo za duży (${opcje.outWidth}x${opcje.outHeight})")
        }
    }

    /**
     * Two-pass decode: the header check rejects unreadable or oversized files cheaply, then a
     * subsampled full decode is sized for the print field.
     */
    private fun dekoduj(plik: File, poleDruku: Int, wysokosc: Int, align: TextAlign): Raster? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(plik.path, bounds)
        if (!BuforLogo.wymiaryDopuszczalne(bounds.outWidth, bounds.outHeight)) return null

        val opcje = BitmapFactory.Options().apply {
            // inSampleSize shrinks the bitmap while decoding; for example, 2 turns 1600x800 into
            // 800x400, a quarter of the memory.
            inSampleSize = ObrazNaDruk.probkowanieDekodowania(
                bounds.outWidth, bounds.outHeight, poleDruku, wysokosc)
            // ARGB_8888 makes getPixels yield one packed ARGB Int per pixel.
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val bmp = BitmapFactory.decodeFile(plik.path, opcje) ?: return null
        return try {
            // One Int per pixel, so an 800x400 bitmap needs 320 000 entries.
            val px = IntArray(bmp.width * bmp.height)
            bmp.getPixels(px, 0, bmp.width, 0, 0, bmp.width, bmp.height)
            ObrazNaDruk.logo(px, bmp.width, bmp.height, poleDruku, wysokosc, align)
        } finally {
            // The bitmap is not used after its pixels are copied out, so it is recycled even when
            // ObrazNaDruk.logo throws.
            bmp.recycle()
        }
    }

    companion object {
        private const val TAG = "LogoPlacowki"

        /**
         * Volatile publication plus the second null check inside synchronized give double-checked
         * locking, so racing callers share one instance.
         */
        @Volatile
        private var jedyne: LogoPlacowki? = null

        /** Singleton z application contextem. */
        fun dla(ctx: Context): LogoPlacowki =
            jedyne ?: synchronized(this) {
                // Using applicationContext keeps the long-lived singleton from holding on to an
                // Activity passed in by a caller.
                jedyne ?: LogoPlacowki(ctx.applicationContext).also { jedyne = it }
            }
    }
}

/** Konwersja rastra na bitmapę ARGB_8888. */
fun Raster.naBitmape(): Bitmap =
    Bitmap.createBitmap(piksele, szerokosc, wysokosc, Bitmap.Config.ARGB_8888)
