package pl.talralio.queue.config

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import java.net.URI

/**
 * Konfiguracja aplikacji trzymana w SharedPreferences `talralio_queue`.
 */
class AppConfig(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("talralio_queue", Context.MODE_PRIVATE)

    private val appContext: Context = context.applicationContext

    private val blokadaPinu = BlokadaPinu(prefs)

    var serverUrl: String
        get() = prefs.getString("server_url", "") ?: ""
        set(value) = prefs.edit().putString("server_url", value).apply()

    var rendezvousUrl: String
        get() = prefs.getString("rendezvous_url", DEFAULT_RENDEZVOUS_URL) ?: DEFAULT_RENDEZVOUS_URL
        set(value) = prefs.edit().putString("rendezvous_url", value).apply()

    /** Identyfikator sprzętu: ANDROID_ID, a gdy go brak – "unknown-<czas>"; zapamiętywany po pierwszym odczycie. */
    val hardwareId: String
        get() {
            val stored = prefs.getString("hardware_id", "") ?: ""
            if (stored.isNotEmpty()) return stored
            val id = try {
                Settings.Secure.getString(
                    appContext.contentResolver,
                    Settings.Secure.ANDROID_ID
                )
            } catch (e: Exception) { null }
                ?.takeIf { it.isNotBlank() }
                ?: ("unknown-" + System.currentTimeMillis())
            prefs.edit().putString("hardware_id", id).apply()
            return id
        }

    var claimToken: String
        get() = prefs.getString("claim_token", "") ?: ""
        set(value) = prefs.edit().putString("claim_token", value).apply()

    var provisionedNetworkId: String
        get() = prefs.getString("provisioned_network_id", "") ?: ""
        set(value) = prefs.edit().putString("provisioned_network_id", value).apply()

    var deviceId: Int
        get() = prefs.getInt("device_id", -1)
        set(value) = prefs.edit().putInt("device_id", value).apply()

    var displayId: Int
        get() = prefs.getInt("display_id", -1)
        set(value) = prefs.edit().putInt("display_id", value).apply()

    var deviceCode: String
        get() = prefs.getString("device_code", "") ?: ""
        set(value) = prefs.edit().putString("device_code", value).apply()

    var deviceType: String
        get() = prefs.getString("device_type", "display_collective") ?: "display_collective"
        set(value) = prefs.edit().putString("device_type", value).apply()

    /** Aktualny PIN (domyślnie "0000"). */
    val pin: String get() = prefs.getString(K_PIN, RegulaPinu.DOMYSLNY) ?: RegulaPinu.DOMYSLNY

    /** true, gdy PIN nadal jest domyślny "0000". */
    val pinDomyslny: Boolean get() = pin == RegulaPinu.DOMYSLNY

    /** Sprawdza PIN z uwzględnieniem blokady po błędnych próbach. @param teraz czas bieżący w ms. */
    fun sprawdzPin(wpisany: String, teraz: Long): BlokadaPinu.Wynik = blokadaPinu.sprawdz(wpisany, pin, teraz)

    /** Do kiedy PIN jest zablokowany (ms), albo null gdy wolno próbować. */
    fun blokadaPinuDo(teraz: Long): Long? = blokadaPinu.zablokowanaDo(teraz)

    /**
     * Ustawia nowy PIN po walidacji w [RegulaPinu] i kasuje stan blokady.
     * @return komunikat błędu albo null gdy przyjęty.
     */
    fun ustawPin(nowy: String): String? = AppConfig.ustawPin(prefs, nowy)

    var isConfigured: Boolean
        get() = prefs.getBoolean("is_configured", false)
        set(value) = prefs.edit().putBoolean("is_configured", value).apply()

    var isPaired: Boolean
        get() = prefs.getBoolean("is_paired", false)
        set(value) = prefs.edit().putBoolean("is_paired", value).apply()

    /** Urządzenie ma komplet danych rejestracji. */
    val przypiety: Boolean get() = czyPrzypiety(isConfigured, serverUrl, deviceId)

    /** URL panelu wyliczony ze stanu; port API 8010 zamieniany na 4200. */
    val webUrl: String
        get() {
            val base = serverUrl.trimEnd('/').replace(":8010", ":4200")
            return if (isPaired && displayId > 0) {
                "$base/display/$displayId"
            } else {
                "$base/display/unassigned/$deviceId"
            }
        }

    /** Adres WebSocket API bez schematu (odporny na zapisany adres WEB zamiast API). */
    val wsUrl: String
        get() {
            val api = serverUrl.trimEnd('/')
                .replace(":4200", ":8010")
                .replace("http://", "").replace("https://", "")
            return "$api/ws?channel=device:$deviceId"
        }

    /** Ostatni adres startowy; gdy nie zapisano – [webUrl]. */
    var lastUrl: String
        get() = prefs.getString("last_url", webUrl) ?: webUrl
        set(value) = prefs.edit().putString("last_url", value).apply()

    /** Jawnie zapamiętany cel startowy, bez zastępczego [webUrl]. Pusty = brak zapamiętanego celu. */
    val zapamietanyCel: String
        get() = prefs.getString("last_url", "") ?: ""

    /** Usuwa zapamiętany cel startowy. */
    fun zapomnijCel() {
        prefs.edit().remove("last_url").apply()
    }

    var scheduleOn: String
        get() = prefs.getString("schedule_on", "") ?: ""
        set(value) = prefs.edit().putString("schedule_on", value).apply()

    var scheduleOff: String
        get() = prefs.getString("schedule_off", "") ?: ""
        set(value) = prefs.edit().putString("schedule_off", value).apply()

    var scheduleDays: String
        get() = prefs.getString("schedule_days", "") ?: ""
        set(value) = prefs.edit().putString("schedule_days", value).apply()

    /** Adres API wyliczony z [serverUrl] (port 4200 zamieniany na 8010). */
    val apiUrl: String get() = adresApi(serverUrl)

    /** Przenosi adres naszego endpointu na aktualny serwer; pozostałe adresy wracają bez zmian. */
    fun rebaseToOwnServer(url: String): String = rebaseNaSerwer(url, serverUrl)

    // ── Identyfikacja placówki ────────────────────────────────────────────────

    var logoPlacowkiUrl: String
        get() = prefs.getString("logo_placowki_url", "") ?: ""
        set(value) = prefs.edit().putString("logo_placowki_url", value).apply()

    var logoCiemneUrl: String
        get() = prefs.getString("logo_ciemne_url", "") ?: ""
        set(value) = prefs.edit().putString("logo_ciemne_url", value).apply()

    /** Kolor akcentu brandingu placówki. */
    var kolorGlowny: String
        get() = prefs.getString("kolor_glowny", "") ?: ""
        set(value) = prefs.edit().putString("kolor_glowny", value).apply()

    /** Zwłoka awarii w sekundach, przycinana do zakresu 0–600. */
    var zwlokaAwariiS: Int
        get() = prefs.getInt("zwloka_awarii_s", 0)
        set(value) = prefs.edit().putInt("zwloka_awarii_s", value.coerceIn(0, 600)).apply()

    /** Do kiedy okno ADB jest otwarte (ms). */
    var adbOtwarteDo: Long
        get() = prefs.getLong("adb_otwarte_do", 0L)
        set(value) = prefs.edit().putLong("adb_otwarte_do", value).apply()

    /** Tekst wyświetlany przy braku połączenia. */
    var offlineMessage: String
        get() = prefs.getString("offline_message", KOMUNIKAT_OFFLINE_DOMYSLNY) ?: KOMUNIKAT_OFFLINE_DOMYSLNY
        set(value) = prefs.edit().putString("offline_message", value).apply()

    var nazwaSystemu: String
        get() = prefs.getString("nazwa_systemu", "") ?: ""
        set(value) = prefs.edit().putString("nazwa_systemu", value).apply()

    /** Adres API, pod którym zapamiętano [nazwaSystemu]. */
    var nazwaSystemuAdres: String
        get() = prefs.getString("nazwa_systemu_adres", "") ?: ""
        set(value) = prefs.edit().putString("nazwa_systemu_adres", value).apply()

    /** Zapamiętuje nazwę razem z bieżącym adresem API. */
    fun zapamietajNazweSystemu(marka: String) {
        prefs.edit()
            .putString("nazwa_systemu", marka)
            .putString("nazwa_systemu_adres", apiUrl)
            .apply()
    }

    /** Nazwa do wyświetlenia: tylko gdy zapamiętano ją pod bieżącym adresem API (patrz [nazwaDlaAdresu]). */
    val nazwaSystemuDlaEkranu: String get() = nazwaDlaAdresu(nazwaSystemu, nazwaSystemuAdres, apiUrl)

    /** Pokazywanie technicznych szczegółów rozłączenia. Domyślnie wyłączone. */
    var offlineShowTechnical: Boolean
        get() = prefs.getBoolean("offline_show_technical", false)
        set(value) = prefs.edit().putBoolean("offline_show_technical", value).apply()

    /** Pakiet Pro. Domyślnie wyłączony. */
    var pakietPro: Boolean
        get() = prefs.getBoolean("pakiet_pro", false)
        set(value) = prefs.edit().putBoolean("pakiet_pro", value).apply()

    /** Wymagany branding placówki. Domyślnie włączony. */
    var brandingRequired: Boolean
        get() = prefs.getBoolean("branding_required", true)
        set(value) = prefs.edit().putBoolean("branding_required", value).apply()

    // ── Ostatnie znane parametry sieci ───────────────────────────────────────

    var lastKnownIp: String
        get() = prefs.getString("last_known_ip", "") ?: ""
        set(value) = prefs.edit().putString("last_known_ip", value).apply()

    var lastKnownMask: String
        get() = prefs.getString("last_known_mask", "") ?: ""
        set(value) = prefs.edit().putString("last_known_mask", value).apply()

    var lastKnownGateway: String
        get() = prefs.getString("last_known_gateway", "") ?: ""
        set(value) = prefs.edit().putString("last_known_gateway", value).apply()

    var lastKnownDns: String
        get() = prefs.getString("last_known_dns", "") ?: ""
        set(value) = prefs.edit().putString("last_known_dns", value).apply()

    var lastKnownMac: String
        get() = prefs.getString("last_known_mac", "") ?: ""
        set(value) = prefs.edit().putString("last_known_mac", value).apply()

    fun zapiszRejestracje(adres: String, deviceId: Int, kod: String, typ: String) {
        AppConfig.zapiszRejestracje(prefs, adres, deviceId, kod, typ)
    }

    /** Usuwa wszystkie klucze przypisania urządzenia ([KLUCZE_PRZYPISANIA]). */
    fun zapomnijPrzypisanie() {
        val e = prefs.edit()
        KLUCZE_PRZYPISANIA.forEach { e.remove(it) }
        e.apply()
    }

    companion object {
        const val DEFAULT_RENDEZVOUS_URL = "https://onboard.vendor.example"
        const val KOMUNIKAT_OFFLINE_DOMYSLNY = "Trwa \u0142\u0105czenie z systemem..."
        const val K_PIN = "pin"

        val KLUCZE_PRZYPISANIA: List<String> = listOf(
            "server_url", "claim_token", "device_id", "display_id", "device_code",
            "provisioned_network_id", "nazwa_systemu", "nazwa_systemu_adres", K_PIN
        ) + BlokadaPinu.KLUCZE

        /** Zapisuje nowy PIN, jeśli przechodzi walidację, i kasuje stan blokady. */
        fun ustawPin(prefs: SharedPreferences, nowy: String): String? {
            RegulaPinu.blad(nowy)?.let { return it }
            val e = prefs.edit().putString(K_PIN, nowy)
            BlokadaPinu.KLUCZE.forEach { e.remove(it) }
            e.commit()
            return null
        }

        /** Zapisuje dane rejestracji, oznacza urządzenie jako skonfigurowane i usuwa zapamiętany cel. */
        fun zapiszRejestracje(prefs: SharedPreferences, adres: String, deviceId: Int, kod: String, typ: String) {
            prefs.edit()
                .putString("server_url", adres)
                .putInt("device_id", deviceId)
                .putString("device_code", kod)
                .putString("device_type", typ)
                .putBoolean("is_configured", true)
                .remove("last_url")
                .apply()
        }

        fun czyPrzypiety(isConfigured: Boolean, serverUrl: String, deviceId: Int): Boolean =
            isConfigured && serverUrl.isNotBlank() && deviceId > 0

        /** Zwraca nazwę tylko, gdy zapamiętano ją pod tym samym adresem API; inaczej pusty tekst. */
        fun nazwaDlaAdresu(nazwa: String, adresNazwy: String, apiUrl: String): String =
            if (adresNazwy.isNotEmpty() && adresNazwy == apiUrl) nazwa else ""

        /** Czy nazwę trzeba pobrać dla bieżącego adresu API. */
        fun nazwaDoPobrania(adresNazwy: String, apiUrl: String): Boolean =
            apiUrl.isNotEmpty() && adresNazwy != apiUrl

        /** Przenosi ścieżkę i zapytanie naszego endpointu na adres [serverUrl]; w pozostałych przypadkach zwraca [url]. */
        fun rebaseNaSerwer(url: String, serverUrl: String): String {
            if (url.isEmpty()) return url
            val parsed = runCatching { URI(url) }.getOrNull() ?: return url
            val path = parsed.rawPath ?: return url
            if (!isOurPath(path)) return url
            val ownBase = serverUrl.trimEnd('/').replace(":8010", ":4200")
            if (ownBase.isEmpty()) return url
            if (isForeignHost(parsed, serverUrl)) return url
            val query = parsed.rawQuery?.let { "?$it" } ?: ""
            return ownBase + path + query
        }

        private fun isOurPath(path: String): Boolean =
            path.startsWith("/display/") ||
                path == "/display" ||
                path.startsWith("/kiosk") ||
                path.startsWith("/ekrany/")

        /** Czy host adresu różni się od hosta własnego serwera (gdy któryś jest nieznany – false). */
        fun isForeignHost(uri: URI, ownServerUrl: String): Boolean {
            val urlHost = uri.host
            if (urlHost.isNullOrEmpty()) return false
            val ownHost = runCatching {
                URI(ownServerUrl.trimEnd('/').replace(":8010", ":4200"))
            }.getOrNull()?.host
            return !ownHost.isNullOrEmpty() && !urlHost.equals(ownHost, ignoreCase = true)
        }

        /** Czy URL adresuje nasz endpoint; adresy nieparsowalne, względne lub bez ścieżki są traktowane jako nasze. */
        fun isOurEndpoint(url: String, ownServerUrl: String): Boolean {
            val parsed = runCatching { URI(url) }.getOrNull() ?: return true
            if (!parsed.isAbsolute) return true
            val path = parsed.rawPath ?: return true
            if (!isOurPath(path)) return false
            return !isForeignHost(parsed, ownServerUrl)
        }

        /**
         * Cel przypiętego ekranu: pusty adres daje null, adres spoza naszych endpointów wraca bez zmian,
         * nasz endpoint wraca przeniesiony na [ownServerUrl] albo null, gdy wynik nie jest adresem http(s).
         */
        fun celPrzypietego(zapamietany: String, ownServerUrl: String): String? {
            if (zapamietany.isBlank()) return null
            if (!isOurEndpoint(zapamietany, ownServerUrl)) return zapamietany
            val cel = rebaseNaSerwer(zapamietany, ownServerUrl)
            return cel.takeIf { it.startsWith("http://") || it.startsWith("https://") }
        }

        fun adresApi(serverUrl: String): String =
            serverUrl.trimEnd('/').replace(":4200", ":8010")
    }
}
