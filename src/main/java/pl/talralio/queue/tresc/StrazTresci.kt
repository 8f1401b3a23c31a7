/*
 * Decides, on each clock tick, what the screen should show and which repair to run, based on
 * render reports, renderer crashes and network probe results. Every tik call returns a Decyzja and
 * may move the repair ladder up one rung (0 to 3). A fresh narysowano report drops the ladder back
 * to 0. Most state lives in companion fields behind instance properties, so it is shared by every
 * StrazTresci and survives creating a new one. Only the service-mode and contract flags belong to
 * each instance. Probe results are matched by number, so an older probe's result cannot overwrite
 * a newer network state.
 */
package pl.talralio.queue.tresc

/**
 * Nadzorca widoczności treści: na podstawie meldunków renderera, tików i wyników sond sieci decyduje,
 * co ekran ma pokazać i jaką naprawę wykonać. Gdy treść milknie, drabina eskaluje kolejno:
 * przeładowanie, odbudowa WebView, restart procesu.
 *
 * Stan drabiny trzymany jest w polach companion, więc przeżywa utworzenie nowej instancji.
 */
class StrazTresci(
    /**
     * Tryb kiosku. W kiosku restart procesu wolno wykonać tylko wtedy, gdy wiadomo,
     * że zajęcia nie trwają.
     */
    private val czyKiosk: Boolean,
) {
    /**
     * Like the other delegating properties below, this reads and writes a companion field, so
     * every instance sees the same value.
     */
    private var ostatniMeldunek: Long?
        get() = trwalyOstatniMeldunek
        set(v) { trwalyOstatniMeldunek = v }
    /**
     * Stays null until the first narysowano. In kiosk mode, null blocks a process restart just as
     * true does.
     */
    private var zajeciaTrwaja: Boolean?
        get() = trwaleZajecia
        set(v) { trwaleZajecia = v }
    /**
     * Kept per instance, so a new instance always starts outside service mode.
     */
    private var trybSerwisowy = false
    /**
     * Only bezKontraktu changes this, and nothing here sets it back to true, so it stays false for
     * the life of the instance.
     */
    private var maKontrakt = true
    /**
     * Only narysowano resets this straight to 0; cofnijSzczebel lowers it one rung at a time.
     */
    private var szczebel: Int        // 0 brak / 1 lekka / 2 ciezka / 3 restart procesu
        get() = trwalySzczebel
        set(v) { trwalySzczebel = v }
    /**
     * Time the current rung was entered. The 1→2 and 2→3 intervals are measured from here.
     */
    private var ostatniSzczebelO: Long
        get() = trwalyOstatniSzczebelO
        set(v) { trwalyOstatniSzczebelO = v }
    /**
     * A value of 0 in ostatniaSmiercRenderera below means no crash has been recorded yet.
     */
    private var smierciRenderera: Int      // awarie renderera w oknie zliczania
        get() = trwaleSmierciRenderera
        set(v) { trwaleSmierciRenderera = v }
    private var ostatniaSmiercRenderera: Long
        get() = trwalaOstatniaSmierc
        set(v) { trwalaOstatniaSmierc = v }

    /**
     * Starts true, so the ladder can escalate before the first probe returns.
     */
    private var siecDostepna: Boolean  // optymistycznie
        get() = trwalaSiecDostepna
        set(v) { trwalaSiecDostepna = v }

    /** Renderer coś namalował — zeruje ciszę i szczebel. */
    fun narysowano(zajecia: Boolean, teraz: Long) { ostatniMeldunek = teraz; zajeciaTrwaja = zajecia; szczebel = 0 }
    /** Stacja nie ma kontraktu. */
    fun bezKontraktu() { maKontrakt = false }
    /** Włącza lub wyłącza ekran serwisowy. */
    fun ekranSerwisowy(wlaczony: Boolean) { trybSerwisowy = wlaczony }
    /** Zmiana stanu sieci; unieważnia wyniki trwających sond. */
    fun siec(dostepna: Boolean) { trwalyNrSondy += 1; siecDostepna = dostepna }

    /** Woła się przed rozpoczęciem sondy; zwraca numer, z którym wraca jej wynik. */
    fun nowaSonda(): Long { trwalyNrSondy += 1; return trwalyNrSondy }

    /** Wynik sondy liczy się tylko, gdy to najnowsza sonda. */
    fun wynikSondy(nr: Long, dostepna: Boolean) { if (nr == trwalyNrSondy) siecDostepna = dostepna }
    /** Nowa strona — brak meldunku do pierwszego rysowania. */
    fun nowaStrona() { ostatniMeldunek = null }

    /** Czy na ekranie jest treść. */
    fun trescNaEkranie(teraz: Long): Boolean =
        !trybSerwisowy && maKontrakt && ostatniMeldunek != null &&
            szczebel == 0 && !brakTresci(teraz)

    /** Milisekundy od ostatniego meldunku albo null, gdy meldunku nie ma. */
    fun ciszaMs(teraz: Long): Long? = ostatniMeldunek?.let { teraz - it }

    /**
     * Returns the raw rung 0..3 without changing anything.
     */
    fun szczebelNaprawy(): Int = szczebel

    /**
     * Renderer padł. Zwykle kończy się odbudową WebView; po serii awarii w oknie zliczania —
     * restartem procesu, jeśli wolno restartować.
     */
    fun rendererPadl(teraz: Long): Decyzja {
        // Counts up when this is the first crash or the previous one was at most 15 minutes ago;
        // otherwise it starts again at 1. For example, crashes at 0:01, 0:05 and 0:10 (minutes)
        // give a count of 3.
        smierciRenderera = if (ostatniaSmiercRenderera <= 0 || teraz - ostatniaSmiercRenderera <= OKNO_SMIERCI_RENDERERA_MS)
            smierciRenderera + 1 else 1
        ostatniaSmiercRenderera = teraz
        // If the count is high enough but restarting is not allowed, the crash still falls through
        // to a WebView rebuild.
        return if (smierciRenderera >= SMIERCI_RENDERERA_DO_RESTARTU && wolnoRestartowac()) {
            szczebel = 3; ostatniSzczebelO = teraz
            Decyzja(StanEkranu.WYGASZACZ, Naprawa.RESTART_PROCESU)
        } else {
            // The timestamp is set only when entering rung 2, so repeated crashes do not push back
            // the 300 s restart countdown.
            if (szczebel != 2) { szczebel = 2; ostatniSzczebelO = teraz }
            Decyzja(StanEkranu.WYGASZACZ, Naprawa.ODBUDUJ_WEBVIEW)
        }
    }

    /** Obniża szczebel o jeden i zeruje licznik awarii renderera. */
    fun cofnijSzczebel() {
        if (szczebel > 0) { szczebel -= 1 }
        // Clearing the count means later crashes have to build a new series of three before a
        // restart.
        smierciRenderera = 0
    }

    /**
     * Renderer padł przy widocznym wygaszaczu: bez natychmiastowej naprawy, ale szczebel idzie na 2,
     * a meldunek jest kasowany.
     */
    fun rendererPadlPodczasWygaszenia(teraz: Long) {
        // With no report and rung 2, the next tik takes the screensaver branch and keeps
        // escalating instead of returning BEZ_KONTRAKTU.
        szczebel = 2; ostatniSzczebelO = teraz; ostatniMeldunek = null
    }

    /**
     * Przesuwa czasy meldunku i szczebla na teraz, żeby czas wygaszenia nie liczył się do ciszy
     * ani do odstępów drabiny.
     */
    fun zamrozNaCzasWygaszenia(teraz: Long) {
        if (ostatniMeldunek != null) ostatniMeldunek = teraz
        // Rung 0 has no countdown to hold back, so its timestamp is left alone.
        if (szczebel > 0) ostatniSzczebelO = teraz
    }

    // ---- zegar tikowy + decyzja -----------------------------------------------------------------------

    /** Co ekran ma teraz pokazać i jaka naprawa jest potrzebna. */
    fun tik(teraz: Long): Decyzja = when {
        // Service mode is checked first and overrides the ladder and any silence.
        trybSerwisowy -> Decyzja(StanEkranu.SERWISOWY, Naprawa.ZADNA)
        // When the rung is above 0, a missing report does not stop an escalation that has already
        // started.
        !maKontrakt || ostatniMeldunek == null ->
            if (szczebel == 0) Decyzja(StanEkranu.BEZ_KONTRAKTU, Naprawa.ZADNA)
            else Decyzja(StanEkranu.WYGASZACZ, naprawaGdySiec(teraz))
        // A report no older than 150 s counts as content, even if the rung is still above 0.
        !brakTresci(teraz) -> Decyzja(StanEkranu.TRESC, Naprawa.ZADNA)
        else -> Decyzja(StanEkranu.WYGASZACZ, naprawaGdySiec(teraz))
    }

    /** Eskaluje tylko przy dostępnej sieci; bez sieci wstrzymuje odliczanie bieżącego szczebla. */
    private fun naprawaGdySiec(teraz: Long) = if (siecDostepna) nastepnySzczebel(teraz)
    else { if (szczebel > 0) ostatniSzczebelO = teraz; Naprawa.ZADNA }

    /** Migawka nadzorcy. */
    fun raport(teraz: Long): RaportTresci {
        val stan = when {
            trybSerwisowy -> StanEkranu.SERWISOWY
            (!maKontrakt || ostatniMeldunek == null) && szczebel == 0 -> StanEkranu.BEZ_KONTRAKTU
            // Unlike tik, the report treats any rung above 0 as screensaver.
            brakTresci(teraz) || szczebel > 0 -> StanEkranu.WYGASZACZ
            else -> StanEkranu.TRESC
        }
        // BEZ_KONTRAKTU without a report yields 0 here, because sekundCiszy falls back to 0.
        return RaportTresci(stan, if (stan != StanEkranu.TRESC && stan != StanEkranu.SERWISOWY) sekundCiszy(teraz) else 0L, szczebel)
    }

    /**
     * A missing report returns false early, so 'no report' is never treated as silence. The
     * comparison is strict: exactly 150,000 ms still counts as content.
     */
    private fun brakTresci(teraz: Long): Boolean { return (ostatniMeldunek?.let { teraz - it } ?: return false) >
        PROG_CISZY_MS }

    /**
     * Integer division truncates, so 151,999 ms becomes 151 s.
     */
    private fun sekundCiszy(teraz: Long) = (ostatniMeldunek?.let { (teraz - it) / 1000 } ?: 0L)

    private fun nastepnySzczebel(teraz: Long): Naprawa = when (szczebel) {
        // The first silent tick reloads at once. With the network up, the rebuild can come after
        // more than 180 s, and the restart after more than another 300 s.
        0 -> { szczebel = 1; ostatniSzczebelO = teraz; Naprawa.PRZELADUJ }
        1 -> if (teraz - ostatniSzczebelO > ODSTEP_DO_ODBUDOWY_MS) {
                szczebel = 2; ostatniSzczebelO = teraz; Naprawa.ODBUDUJ_WEBVIEW
             } else Naprawa.ZADNA
        // restart procesu tylko wtedy, gdy wolno restartować; inaczej szczebel czeka
        2 -> if (teraz - ostatniSzczebelO > ODSTEP_DO_RESTARTU_MS) {
                // The timestamp stays unchanged, so the restart fires on the first tick after it
                // becomes allowed.
                if (!wolnoRestartowac()) Naprawa.ZADNA
                else { szczebel = 3; ostatniSzczebelO = teraz; Naprawa.RESTART_PROCESU }
             } else Naprawa.ZADNA
        else -> Naprawa.ZADNA
    }

    /**
     * Poza kioskiem restart wolno zawsze; w kiosku tylko wtedy, gdy ostatni meldunek
     * potwierdził, że zajęcia nie trwają.
     */
    private fun wolnoRestartowac() = !czyKiosk || zajeciaTrwaja == false

    companion object {
        /** Cisza dłuższa niż ten próg oznacza brak treści. */
        const val PROG_CISZY_MS = 150_000L

        /** Odstęp od przeładowania do odbudowy WebView. */
        const val ODSTEP_DO_ODBUDOWY_MS = 180_000L

        /** Odstęp od odbudowy WebView do restartu procesu. */
        const val ODSTEP_DO_RESTARTU_MS = 300_000L

        /** Liczba awarii renderera w oknie zliczania, po której następuje restart procesu. */
        const val SMIERCI_RENDERERA_DO_RESTARTU = 3

        /** Okno zliczania awarii renderera. */
        const val OKNO_SMIERCI_RENDERERA_MS = 15 * 60_000L

        // Stan trwały, wspólny dla wszystkich instancji.
        private var trwalaSiecDostepna = true
        /**
         * Both nowaSonda and siec increase this, so any probe started earlier no longer matches.
         */
        private var trwalyNrSondy = 0L
        private var trwalySzczebel = 0
        private var trwalyOstatniSzczebelO = 0L
        private var trwalyOstatniMeldunek: Long? = null
        private var trwaleZajecia: Boolean? = null
        private var trwaleSmierciRenderera = 0
        private var trwalaOstatniaSmierc = 0L

        /** Zeruje stan trwały. */
        fun zapomnijStan() {
            // Only companion state is reset here. Existing instances keep their own service-mode
            // and contract flags.
            trwalaSiecDostepna = true; trwalyNrSondy = 0L
            trwalySzczebel = 0; trwalyOstatniSzczebelO = 0L
            trwalyOstatniMeldunek = null; trwaleZajecia = null
            trwaleSmierciRenderera = 0; trwalaOstatniaSmierc = 0L
        }

    }
}
