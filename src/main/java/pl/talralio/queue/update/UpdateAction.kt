package pl.talralio.queue.update

/**
 * Sposob zastosowania aktualizacji: brak, cicha instalacja albo dialog systemowy.
 */
enum class UpdateAction { NONE, SILENT, PROMPT }
