package pl.talralio.queue.tresc

/**
 * Działanie naprawcze wybrane przez nadzorcę.
 * Kolejność to kolejność eskalacji.
 */
enum class Naprawa {
    /** Brak akcji w tym obiegu. */
    ZADNA,

    /** Lekka naprawa: przeładowanie strony. */
    PRZELADUJ,

    /** Cięższa naprawa: odbudowa WebView. */
    ODBUDUJ_WEBVIEW,

    /** Najcięższa naprawa: restart procesu. */
    RESTART_PROCESU,
}
