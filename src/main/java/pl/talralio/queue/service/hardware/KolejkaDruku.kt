/*
 * Runs submitted driver tasks one at a time, in submission order, on one shared background thread.
 */
package pl.talralio.queue.service.hardware

import android.util.Log
import java.util.concurrent.Executors

/**
 * Kolejka druku/drajwera — POJEDYNCZY wątek (daemon).
 *
 * Zadania lecą w `zlec()` i są wykonywane kolejno (FIFO) na wspólnym wątku w tle;
 * błąd zadania jest logowany i nie zatrzymuje kolejki.
 */
object KolejkaDruku {
    private const val TAG = "KolejkaDruku"

    /**
     * The thread is a daemon, so pending tasks do not keep the process from exiting.
     */
    private val wykonawca = Executors.newSingleThreadExecutor { r ->
        Thread(r, "kolejka-druku").apply { isDaemon = true }
    }

    /** Ustaw zadanie drajwera do wykonania. Zwraca natychmiast. */
    fun zlec(zadanie: () -> Unit) {
        wykonawca.execute {
            try {
                zadanie()
            } catch (t: Throwable) {
                Log.w(TAG, "zadanie druku przerwane: ${t.message}")
            }
        }
    }
}
