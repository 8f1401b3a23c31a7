package pl.talralio.queue.tresc

/** Co ekran ma pokazać. */
enum class StanEkranu {
    /** Treść jest na ekranie; szczebel 0. */
    TRESC,

    /** Ekran zakryty wygaszaczem; ewentualna naprawa się wykonuje. */
    WYGASZACZ,

    /** Włączony ekran serwisowy. */
    SERWISOWY,

    /** Brak kontraktu albo meldunku — nie ma czego naprawiać. */
    BEZ_KONTRAKTU,
}
