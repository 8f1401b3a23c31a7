package pl.talralio.queue.net

import android.content.Context
import android.util.Log
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import pl.talralio.queue.BuildConfig
import pl.talralio.queue.config.AppConfig
import pl.talralio.queue.service.Capabilities

/**
 * Onboarding urządzenia. Dwie ścieżki:
 *
 *  **Auto-rejestracja w lokalnym serwerze**:
 *  POST `/api/devices` na skonfigurowany adres serwera (klient sam zamienia
 *  port `:4200` na `:8010`).
 *
 *  **Rendezvous**:
 *
 *  - [checkin] (`POST /api/onboard/checkin`) — melduje tożsamość
 *    (hardware_id, model, tier, capabilities). Rendezvous odpowiada stanem przypisania:
 *    unclaimed (+ kod parowania) / assigned (server_url + claim_token) / claimed / zwolnione.
 *  - [zarejestruj] — lokalny POST /api/devices (id>0, opcjonalnie `code`).
 *  - [checkinWithRetry] — jak wyżej z wykładniczym backoffem (najwyżej 30 s).
 */
class OnboardingClient(
    context: Context,
    private val config: AppConfig = AppConfig(context),
) {
    // applicationContext, żeby nie trzymać referencji do Activity.
    private val appContext = context.applicationContext

    // Pytanie o polecenie ma osobny klient z łącznym limitem czasu 8 s.
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()
    private val klientPolecen = client.newBuilder()
        .callTimeout(8, TimeUnit.SECONDS)
        .build()

    fun checkin(zapomnialWlasnie: Boolean = false): CheckinResult {
        return try {
            val base = config.rendezvousUrl.trimEnd('/')
            if (base.isEmpty()) return CheckinResult.Error("brak rendezvous_url")
            val payload = JSONObject().apply {
                put("hardware_id", config.hardwareId)
                put("model", android.os.Build.MODEL)
                pl.talralio.queue.config.NumerFabryczny.odczytaj(appContext)
                    .takeIf { it.isNotEmpty() }?.let { put("numer_fabryczny", it) }
                put("tier", Capabilities.currentTier(appContext))
                put("app_version", BuildConfig.VERSION_NAME)
                put("is_device_owner", Capabilities.isDeviceOwner(appContext))
                put("capabilities", JSONArray(Capabilities.list(appContext)))
                // Jawnie deklarowany rodzaj urządzenia.
                if (config.deviceType.isNotBlank()) put("device_type", config.deviceType)
                // Pre-sold: meldujemy przydzieloną sieć.
                if (config.provisionedNetworkId.isNotBlank()) {
                    put("presold_network_id", config.provisionedNetworkId)
                }
                // Po zapomnieniu przypisania meldujemy zapomnialem w tym samym checkinie.
                if (zapomnialWlasnie) put("zapomnialem", true)
            }
            val req = Request.Builder().url("$base/api/onboard/checkin")
                .post(payload.toString().toRequestBody(JSON)).build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return CheckinResult.Error("HTTP ${resp.code}")
                val body = resp.body?.string() ?: return CheckinResult.Error("pusta odpowiedź")
                // Przy stanie zwolnione klient czyści config i melduje zapomnialem.
                parseResponse(body).also { applyAssignment(it, zapomnialWlasnie) }
            }
        } catch (e: Exception) {
            Log.w(TAG, "checkin error: ${e.message}")
            CheckinResult.Error(e.message ?: "")
        }
    }

    private fun applyAssignment(result: CheckinResult, zapomnialWlasnie: Boolean) {
        if (result is CheckinResult.Zwolnione && !zapomnialWlasnie) {
            config.zapomnijPrzypisanie()
            Log.i(TAG, "Zwolnione przez hub → konfiguracja wyczyszczona, melduję zapomnialem")
            // Natychmiastowy meldunek „zapomnialem".
            checkin(zapomnialWlasnie = true)
        }
    }

    /**
     * Rejestracja urządzenia w lokalnym serwerze; przy powodzeniu zapisuje
     * stan rejestracji w konfiguracji i zwraca true.
     */
    fun autoRegister(deviceType: String, adres: String = config.serverUrl): Boolean =
        when (val wynik = zarejestruj(adres, deviceType)) {
            is Rejestracja.Ok -> {
                config.zapiszRejestracje(adres, wynik.deviceId, wynik.kod, deviceType)
                Log.i(TAG, "autoRegister OK → deviceId=${wynik.deviceId} code=${wynik.kod}")
                true
            }
            is Rejestracja.Odmowa -> { Log.w(TAG, "autoRegister HTTP ${wynik.kod}"); false }
            is Rejestracja.Blad -> { Log.w(TAG, "autoRegister: ${wynik.zdanie}"); false }
        }

    /**
     * Rejestracja urządzenia w lokalnym serwerze
     * (POST `{name, device_type, model, ip_address?, hardware_id}`).
     * Zwraca jawny powód porażki.
     */
    fun zarejestruj(adres: String, deviceType: String): Rejestracja {
        // API serwera siedzi na porcie :8010 zamiast :4200.
        val apiBase = adres.trimEnd('/').replace(":4200", ":8010")
        if (apiBase.isEmpty()) return Rejestracja.Blad("Brak adresu serwera.")
        return try {
            val body = JSONObject().apply {
                put("name", "${android.os.Build.MODEL} ($deviceType)")
                put("device_type", deviceType)
                put("model", android.os.Build.MODEL)
                pl.talralio.queue.config.NumerFabryczny.odczytaj(appContext)
                    .takeIf { it.isNotEmpty() }?.let { put("numer_fabryczny", it) }
                put("ip_address", localIp())
                put("hardware_id", config.hardwareId)
            }
            val req = Request.Builder().url("$apiBase/api/devices")
                .post(body.toString().toRequestBody(JSON)).build()
            client.newCall(req).execute().use { resp ->
                if (resp.code != 201 && resp.code != 200) return Rejestracja.Odmowa(resp.code)
                val json = JSONObject(resp.body?.string() ?: "{}")
                val id = json.optInt("id", -1)
                if (id <= 0) return Rejestracja.Blad("Serwer nie nadał numeru urządzenia.")
                Rejestracja.Ok(id, json.optString("code", ""))
            }
        } catch (e: Exception) {
            Log.w(TAG, "zarejestruj pod $apiBase: ${e.message}")
            Rejestracja.Blad(SerwerLokalny.zdanieBledu(e))
        }
    }

    /**
     * Pytanie o polecenie przepięcia (`POST /api/onboard/polecenie`).
     * Bez [wynik] — samo pytanie; z [wynik] — melduje
     * wykonanie/odrzucenie poprzedniego i nie przyjmuje nowego polecenia.
     * Zwraca [PolecenieHuba.Brak] po każdej awarii.
     */
    @Throws(JSONException::class)
    fun pytajOPolecenie(wynik: WynikPolecenia? = null): PolecenieHuba {
        val base = config.rendezvousUrl.trimEnd('/')
        if (base.isEmpty()) return PolecenieHuba.Brak
        val payload = JSONObject().apply {
            put("hardware_id", config.hardwareId)
            put("app_version", BuildConfig.VERSION_NAME)
            if (wynik != null) {
                put("zadanie", wynik.zadanieId)
                put("wynik", if (wynik.ok) WYNIK_OK else WYNIK_ODRZUCONE)
                put("powod", wynik.powod.take(200))
            }
        }
        return try {
            val req = Request.Builder().url("$base$SCIEZKA_POLECENIA")
                .post(payload.toString().toRequestBody(JSON)).build()
            klientPolecen.newCall(req).execute().use { resp ->
                // Błąd HTTP traktujemy jak brak polecenia.
                if (!resp.isSuccessful) {
                    Log.i(TAG, "polecenie: HTTP ${resp.code}, brak polecenia")
                    return PolecenieHuba.Brak
                }
                // Po zameldowaniu wyniku nic nie przepinamy.
                if (wynik != null) return PolecenieHuba.Brak
                val body = resp.body?.string() ?: ""
                parsujPolecenie(body)
            }
        } catch (e: Exception) {
            Log.i(TAG, "polecenie: pytanie nie doszło: ${e.message}")
            PolecenieHuba.Brak
        }
    }

    // Pierwszy adres IPv4 spoza loopbacku; null gdy brak.
    private fun localIp(): String? = try {
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .flatMap { Collections.list(it.inetAddresses) }
            .firstOrNull { !it.isLoopbackAddress && it is Inet4Address }?.hostAddress
    } catch (_: Exception) { null }

    fun checkinWithRetry(attempts: Int = 5, initialBackoffMs: Long = 2_000): CheckinResult {
        var backoff = initialBackoffMs
        var last: CheckinResult = CheckinResult.Error("brak prób")
        repeat(attempts) { i ->
            last = checkin()
            if (last !is CheckinResult.Error) return last
            if (i < attempts - 1) {
                try { Thread.sleep(backoff) } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt(); return last
                }
                backoff = (backoff * 2).coerceAtMost(30_000)
            }
        }
        return last
    }

    companion object {
        private const val TAG = "OnboardingClient"
        private val JSON = "application/json; charset=utf-8".toMediaType()

        // Kontrakt polecenia.
        const val SCIEZKA_POLECENIA = "/api/onboard/polecenie"
        const val POLECENIE_PRZEPNIJ = "przepnij"
        const val WYNIK_OK = "ok"
        const val WYNIK_ODRZUCONE = "odrzucone"

        /**
         * Parsuje odpowiedź polecenia. Niepoprawny JSON, brak klucza,
         * nieznane polecenie lub niepełne dane dają [PolecenieHuba.Brak];
         * przyjmowane jest tylko [POLECENIE_PRZEPNIJ]. Nie rzuca wyjątków.
         */
        fun parsujPolecenie(json: String): PolecenieHuba {
            val root = try { JSONObject(json) } catch (_: Exception) { return PolecenieHuba.Brak }
            val p = root.optJSONObject("polecenie") ?: return PolecenieHuba.Brak
            if (p.optString("typ", "") != POLECENIE_PRZEPNIJ) return PolecenieHuba.Brak
            val zadanieId = p.optLong("zadanie", -1L)
            val adres = p.optString("server_url", "").trim().trimEnd('/')
            if (zadanieId <= 0L || adres.isEmpty()) return PolecenieHuba.Brak
            return PolecenieHuba.Przepnij(zadanieId, adres)
        }

        /** Parsuje odpowiedź checkinu. */
        fun parseResponse(json: String): CheckinResult = try {
            val obj = JSONObject(json)
            when (obj.optString("state", "")) {
                "unclaimed" -> CheckinResult.Unclaimed(obj.optString("pairing_code", ""))
                "assigned" -> {
                    val serverUrl = obj.optString("server_url", "")
                    val claimToken = obj.optString("claim_token", "")
                    val deviceType = obj.optString("device_type", "display_collective")
                    if (serverUrl.isBlank()) {
                        CheckinResult.Error("assigned bez server_url")
                    } else {
                        CheckinResult.Assigned(
                            serverUrl.trimEnd('/'),
                            claimToken,
                            deviceType.ifBlank { "display_collective" },
                        )
                    }
                }
                "claimed" -> CheckinResult.Claimed
                "zwolnione" -> CheckinResult.Zwolnione
                else -> CheckinResult.Error("nieznany stan: " + obj.optString("state", ""))
            }
        } catch (e: Exception) {
            CheckinResult.Error("niepoprawny JSON: ${e.message}")
        }
    }
}
