/*
 * Maps numeric printer codes from two vendor schemes onto one shared status set; the wire strings
 * of that set go into reports.
 */
package pl.talralio.queue.service.hardware

/** Status drukarki — [wire] to wartość tekstowa używana w raportach. */
enum class PrinterStatus(val wire: String) {
    OK("ok"), LOW("low"), OUT("out"),
    ERROR_COVER("error_cover"), ERROR_OVERHEAT("error_overheat"),
    ERROR_MOTOR("error_motor"), ERROR_SERVICE("error_service"),
    DISCONNECTED("disconnected"),
    NO_PRINTER("no_printer");

    companion object {
        /** Kody Sunmi: 1 normalny, 4 brak papieru, 5 przegrzanie, 6 pokrywa,
         *  7 motor, 8 normalny, 505 brak drukarki. Nieznane → konserwatywnie
         *  alarm serwisowy (nie udawać działającej drukarki). */
        fun fromWoyouCode(code: Int): PrinterStatus = when (code) {
            1, 8 -> OK
            4 -> OUT
            5 -> ERROR_OVERHEAT
            6 -> ERROR_COVER
            7 -> ERROR_MOTOR
            // 505 = urządzenie bez wbudowanej drukarki, nie twardy alarm serwisowy.
            505 -> NO_PRINTER
            else -> ERROR_SERVICE
        }

        /** Kody K2: 0 normalny, 1 pokrywa, 2 brak papieru, 3 mało papieru,
         *  4 przegrzanie, -1 odłączona; nieznane → alarm serwisowy. */
        fun fromK2Code(code: Int): PrinterStatus = when (code) {
            0 -> OK
            1 -> ERROR_COVER
            2 -> OUT
            3 -> LOW
            4 -> ERROR_OVERHEAT
            -1 -> DISCONNECTED
            else -> ERROR_SERVICE
        }
    }
}
