package pl.talralio.queue.net

import java.net.ConnectException
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Collections
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Sprawdzanie serwera TalraLio pod adresem wpisanym przez placówkę.
 *
 * Kontrakt: GET {adres}/api/marka.
 */
object SerwerLokalny {

    sealed class Wynik {
        /** [adres] to adres, pod którym odpowiedział serwer. */
        data class Ok(val adres: String, val marka: String, val pro: Boolean = false) : Wynik()
        data class Blad(val zdanie: String) : Wynik()
    }

    private val klient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    /** Adres chmury: pusty wpis daje pusty adres, domyślny schemat to https. */
    fun adresChmury(wpis: String): String? =
        if (wpis.isBlank()) "" else normalizujAdres(wpis, domyslnySchemat = "https")

    /**
     * Wpis placówki („192.168.1.10", „10.0.0.5:8080") → znormalizowany adres serwera.
     * Schemat domyślny http (serwery lokalne); jawnie wpisany http/https wygrywa.
     * Null = wpis nie wygląda na adres.
     */
    fun normalizujAdres(wpis: String, domyslnySchemat: String = "http"): String? {
        val t = wpis.trim()
        if (t.isEmpty() || t.any { it.isWhitespace() }) return null
        val zeSchematem = if ("://" in t) t else "$domyslnySchemat://$t"
        val schemat = zeSchematem.substringBefore("://").lowercase()
        if (schemat != "http" && schemat != "https") return null
        val url = zeSchematem.toHttpUrlOrNull() ?: return null
        val host = url.host
        if (host.startsWith('.') || host.endsWith('.')) return null
        val port = if (url.port == HttpUrl.defaultPort(url.scheme)) "" else ":${url.port}"
        val literal = if (':' in host) "[$host]" else host // IPv6 w nawiasach
        return "${url.scheme}://$literal$port"
    }

    /**
     * Adres serwera z polecenia huba: znormalizowana baza plus ścieżka z wpisu.
     * Null, gdy wpis nie jest adresem albo niesie zapytanie lub fragment.
     */
    fun adresPolecenia(wpis: String): String? {
        val baza = normalizujAdres(wpis) ?: return null
        val t = wpis.trim()
        val url = (if ("://" in t) t else "http://$t").toHttpUrlOrNull() ?: return null
        if (url.encodedQuery == null && url.encodedFragment == null) {
            return baza + url.encodedPath.trimEnd('/')
        }
        return null
    }

    /** Sprawdza co wpisała placówka i umie to powiedzieć ludzkimi słowami. */
    fun sprawdz(wpis: String): Wynik {
        val adres = normalizujAdres(wpis)
            ?: return Wynik.Blad("To nie wygląda na adres. Wpisz na przykład 192.168.1.10.")
        return markaPod(adres)
    }

    /** Sprawdza adres niesiony przez polecenie z huba. */
    fun sprawdzPolecenie(wpis: String): Wynik {
        val adres = adresPolecenia(wpis)
            ?: return Wynik.Blad("Polecenie z huba nie niesie poprawnego adresu serwera.")
        return markaPod(adres)
    }

    /** Sam transport: GET /api/marka, parsowanie i zdanie błędu. */
    fun markaPod(adres: String): Wynik {
        return try {
            klient.newCall(Request.Builder().url(adresMarki(adres)).get().build()).execute().use { odp ->
                val cialo = if (odp.isSuccessful) odp.body?.string().orEmpty() else ""
                val marka = parsujMarke(cialo)
                if (marka != null) Wynik.Ok(adres, marka, parsujPro(cialo)) else Wynik.Blad("Pod tym adresem nie odpowiada serwer kolejki.")
            }
        } catch (e: Exception) {
            Wynik.Blad(zdanieBledu(e))
        }
    }

    fun adresMarki(apiUrl: String): String = apiUrl.trimEnd('/') + "/api/marka"

    /** Nazwa marki z odpowiedzi /api/marka, albo null gdy to nie nasza odpowiedź. */
    fun parsujMarke(json: String): String? = try {
        val j = JSONObject(json)
        val kod = j.optString("kod", "")
        val nazwa = j.optString("nazwa", "")
        if (kod.isBlank() || nazwa.isBlank()) null else nazwa
    } catch (e: Exception) {
        null
    }

    /** Czy odpowiedź /api/marka oznacza wersję pro. */
    fun parsujPro(json: String): Boolean = try {
        JSONObject(json).optBoolean("pro", false)
    } catch (e: Exception) {
        false
    }

    /** Wyjątek sieci na zdanie po ludzku. */
    fun zdanieBledu(e: Throwable): String = when (e) {
        is UnknownHostException ->
            "Nie ma takiego adresu w tej sieci. Sprawdź, czy nie ma literówki."
        is ConnectException, is SocketTimeoutException ->
            "Serwer nie odpowiada pod tym adresem. Sprawdź adres i czy ekran jest w sieci placówki."
        else -> "Nie udało się połączyć z serwerem: ${e.message}"
    }

    /** Pierwszy adres IPv4 tego urządzenia poza pętlą zwrotną, albo null. */
    fun adresEkranu(): String? = try {
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .flatMap { Collections.list(it.inetAddresses) }
            .firstOrNull { !it.isLoopbackAddress && it is Inet4Address }
            ?.hostAddress
    } catch (e: Exception) {
        null
    }

    /** Prefiks prywatnej sieci (trzy pierwsze człony z kropką na końcu), inaczej pusty napis. */
    fun prefiksSieci(adresEkranu: String?): String {
        val m = Regex("""^(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})$""").matchEntire(adresEkranu?.trim() ?: "") ?: return ""
        val pierwszy = m.groupValues[1].toInt()
        val drugi = m.groupValues[2].toInt()
        val prywatna = pierwszy == 10 || (pierwszy == 172 && drugi in 16..31) || (pierwszy == 192 && drugi == 168)
        return if (prywatna) "${m.groupValues[1]}.${m.groupValues[2]}.${m.groupValues[3]}." else ""
    }
}
