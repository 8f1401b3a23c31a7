package pl.talralio.queue.tresc

/** Co ekran ma pokazać i jaką naprawę uruchomić w tym obiegu. */
data class Decyzja(val stan: StanEkranu, val naprawa: Naprawa)
