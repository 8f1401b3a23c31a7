/*
 * Guards a single check loop: zacznij hands out a fresh generation number only when none is
 * running, and a loop checks zyje with its number so it ends once stopped or outnumbered. Every
 * method synchronizes on the instance, so the flag and counter change together.
 */
package pl.talralio.queue.ui

/**
 * Pokolenie pętli sprawdzania: każde [zacznij] nadaje nowy numer, a pętla ze starszym
 * numerem przestaje być żywa.
 */
class PetlaSprawdzania {

    private var pokolenie = 0
    private var trwa = false

    /** Zwraca numer nowego pokolenia albo null, gdy pętla już trwa. */
    @Synchronized
    fun zacznij(): Int? = when {
        trwa -> null
        else -> {
            trwa = true
            pokolenie += 1
            pokolenie
        }
    }

    @Synchronized
    fun zatrzymaj() {
        trwa = false
    }

    @Synchronized
    fun zyje(moje: Int): Boolean = trwa && moje == pokolenie

    /** Zatrzymuje pętlę tylko wtedy, gdy [moje] jest wciąż żywym pokoleniem. */
    @Synchronized
    fun przejmij(moje: Int): Boolean =
        zyje(moje).also { if (it) zatrzymaj() }
}
