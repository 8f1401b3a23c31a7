/*
 * Keeps the outcome of the last installation as one JSON string under a single key in private
 * SharedPreferences. zapisz overwrites that entry, odczytaj parses it on each call, and potwierdz
 * deletes it. A stored result can therefore be read repeatedly until it is confirmed.
 */
package pl.talralio.queue.update

import android.content.Context
import org.json.JSONException
import org.json.JSONObject

/**
 * Trwały wynik ostatniej instalacji (sukces/błąd + komunikat) zapisany w SharedPreferences,
 * odczytywany jednorazowo i usuwany po potwierdzeniu.
 */
object WynikInstalacji {

    private const val PREFS = "talralio_queue"
    private const val KLUCZ = "wynik_instalacji"

    /** Zapisz wynik instalacji (status systemowy + opis + na jaką wersję) — synchronicznie przez commit(). */
    @Throws(JSONException::class)
    fun zapisz(context: Context, udana: Boolean, status: Int, komunikat: String, wersjaDocelowa: String) {
        val obj = JSONObject().apply {
            put("udana", udana)
            put("status", status)
            put("komunikat", komunikat)
            put("wersja_docelowa", wersjaDocelowa)
        }
        // commit() writes to disk before zapisz returns. A later call replaces the previous
        // result, because the key is fixed.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KLUCZ, obj.toString()).commit()
    }

    /** Odczytaj ostatni wynik instalacji (albo null gdy jeszcze żadnej nie było / jest wyczyszczony / nieczytelny). */
    fun odczytaj(context: Context): JSONObject? {
        val s = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KLUCZ, null) ?: return null
        // A corrupt stored string gives null instead of an exception, the same as when nothing has
        // been stored.
        return runCatching { JSONObject(s) }.getOrNull()
    }

    /** Wyczyść zapisany wynik instalacji. */
    fun potwierdz(context: Context) {
        // apply() saves to disk asynchronously, but the removal shows in memory at once, so the
        // next odczytaj returns null.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KLUCZ).apply()
    }
}
