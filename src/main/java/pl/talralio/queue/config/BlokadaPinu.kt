/*
 * Decides whether an entered PIN is accepted, rejected with attempts left, or refused because of a
 * lockout, keeping all counters in SharedPreferences so they survive restarts. Callers pass the
 * current time in ms. sprawdz first consults zablokowanaDo, then compares the PIN and does one of
 * three things: clears every key, bumps the failure count, or starts a lockout whose length
 * czasBlokady derives from the persisted series number.
 */
package pl.talralio.queue.config

import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Blokada PIN-u po błędach: po [PROG] błędach pod rząd PIN zamyka się
 * na coraz dłużej (5 min, 10, … wzrost wykładniczy do [NAJDLUZSZA_MS] = 1 h).
 * Liczniki i koniec blokady są trwale zapisane w [prefs].
 */
class BlokadaPinu(private val prefs: SharedPreferences) {

    /**
     * Outcome of sprawdz: Zly carries the attempts left before a lockout, and Zablokowany carries
     * the lockout end in epoch ms.
     */
    sealed class Wynik {
        object Ok : Wynik()
        data class Zly(val zostalo: Int) : Wynik()
        data class Zablokowany(val doMs: Long) : Wynik()
    }

    /** Aktualna blokada (koniec w ms) albo null gdy wolno próbować.
     * Zapis blokady dalszy niż [NAJDLUZSZA_MS] od teraz jest zaciskany
     * i zapisywany ponownie. */
    fun zablokowanaDo(teraz: Long): Long? {
        // A missing key reads as 0, which is not after any positive teraz, so it counts as no
        // lockout.
        val doMs = prefs.getLong(K_BLOKADA_DO, 0L)
        if (doMs <= teraz) return null
        val pasek = teraz + NAJDLUZSZA_MS
        if (doMs <= pasek) return doMs
        // This getter also writes: a stored end more than one hour past teraz, e.g. teraz+2 h, is
        // rewritten to teraz+1 h.
        prefs.edit().putLong(K_BLOKADA_DO, pasek).commit()
        return pasek
    }

    /** Sprawdza [wpisany] i najpierw staje spod ewentualnej blokady. */
    fun sprawdz(wpisany: String, pin: String, teraz: Long): Wynik {
        // An active lockout wins even over a correct PIN.
        zablokowanaDo(teraz)?.let { return Wynik.Zablokowany(it) }
        if (wpisany == pin) {
            // Sukces zeruje całą historię błędów i blokad.
            prefs.edit()
                .remove(K_BLEDNE).remove(K_BLOKADA_DO).remove(K_SERIA)
                .commit()
            return Wynik.Ok
        }
        val bledne = prefs.getInt(K_BLEDNE, 0) + 1
        // With PROG 5, failures 1–4 return Zly with 4 down to 1 left; the fifth starts a lockout
        // and resets the count to 0.
        return if (bledne < PROG) {
            prefs.edit().putInt(K_BLEDNE, bledne).commit()
            Wynik.Zly(zostalo = PROG - bledne)
        } else {
            val seria = prefs.getInt(K_SERIA, 0) + 1
            val doMs = teraz + czasBlokady(seria)
            // Zapisane przed zwróceniem wyniku; seria rośnie trwale
            // (kasuje ją dopiero poprawny PIN).
            prefs.edit()
                .putInt(K_BLEDNE, 0)
                .putInt(K_SERIA, seria)
                .putLong(K_BLOKADA_DO, doMs)
                .commit()
            Wynik.Zablokowany(doMs)
        }
    }

    /**
     * In czasBlokady, series 4 shifts 5 min by 3 to give 40 min, and series 5 gives 80 min,
     * clamped to 60; the shift is capped at 10 steps. godzina formats in the default time zone.
     */
    companion object {
        const val PROG = 5
        /** Czas pierwszej blokady — każda kolejna seria trwa dwa razy dłużej. */
        const val PIERWSZA_MS = 5 * 60_000L
        /** Sufit 1 h. */
        const val NAJDLUZSZA_MS = 60 * 60_000L
        const val K_BLOKADA_DO = "pin_blokada_do"
        const val K_SERIA = "pin_blokada_seria"
        const val K_BLEDNE = "pin_bledne"
        /** Wszystkie klucze, które zeruje sukces. */
        val KLUCZE: List<String> = listOf(K_BLEDNE, K_BLOKADA_DO, K_SERIA)

        /** Blokada serii [seria] (od 1): PIERWSZA × 2^(seria-1), sufit
         * [NAJDLUZSZA_MS] — 5 min, 10, 20, … 1 h. Seria ≤0 daje 5 min. */
        fun czasBlokady(seria: Int): Long =
            (PIERWSZA_MS shl (seria - 1).coerceIn(0, 10))
                .coerceAtMost(NAJDLUZSZA_MS)

        /** Godzina odblokowania „HH:mm". */
        fun godzina(doMs: Long): String =
            SimpleDateFormat("HH:mm", Locale.ROOT).format(Date(doMs))
    }
}
