package pl.talralio.queue.tresc

/** Migawka stanu nadzorcy. */
data class RaportTresci(
    val stan: StanEkranu,
    /** Sekundy od ostatniego meldunku; 0, gdy brak meldunku albo ekran pokazuje treść lub panel serwisowy. */
    val sekundBezTresci: Long,
    /** Bieżący szczebel eskalacji 0..3. */
    val szczebel: Int,
)
