package pl.talralio.queue.net

/** Wynik rejestracji: przydzielone id terminala i kod, odmowa z kodem albo błąd. */
sealed class Rejestracja {
    data class Ok(val deviceId: Int, val kod: String) : Rejestracja()
    data class Odmowa(val kod: Int) : Rejestracja()
    data class Blad(val zdanie: String) : Rejestracja()
}
