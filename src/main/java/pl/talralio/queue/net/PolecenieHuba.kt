package pl.talralio.queue.net

/** Polecenie z huba: żadne albo przepięcie na inny serwer z id zadania. */
sealed class PolecenieHuba {
    object Brak : PolecenieHuba()
    data class Przepnij(val zadanieId: Long, val serverUrl: String) : PolecenieHuba()
}
