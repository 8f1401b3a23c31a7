/*
 * Runs a foreground service that, while the device is pinned, holds one WebSocket to the local
 * server. It turns each server message into a call on a callback the screen sets, and it sends
 * status reports back. A single daemon worker thread runs the startup probe, hub polling for move
 * commands, the ADB watch and the periodic reports, so fields touched only there need no locking.
 * The socket held in gniazdo is the reference point: listener callbacks for any other socket are
 * ignored, and clearing gniazdo before cancelling prevents a reconnect. Other components reach the
 * running service through the static instance.
 */
package pl.talralio.queue.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import pl.talralio.queue.BuildConfig
import pl.talralio.queue.admin.BlokadyUrzadzenia
import pl.talralio.queue.admin.DostepAdb
import pl.talralio.queue.admin.UrzadPlacowki
import pl.talralio.queue.config.AppConfig
import pl.talralio.queue.device.DeviceMode
import pl.talralio.queue.net.HarmonogramRendezvous
import pl.talralio.queue.net.OnboardingClient
import pl.talralio.queue.net.PolecenieHuba
import pl.talralio.queue.net.SerwerLokalny
import pl.talralio.queue.net.WynikPolecenia
import pl.talralio.queue.service.hardware.AdapterFactory
import pl.talralio.queue.service.hardware.HardwareBundle
import pl.talralio.queue.service.hardware.HardwareProbe
import pl.talralio.queue.service.hardware.LogoPlacowki
import pl.talralio.queue.ui.BuforEkranuWyjatkow
import pl.talralio.queue.update.SelfUpdater
import pl.talralio.queue.update.UpdateDecision
import pl.talralio.queue.update.WynikInstalacji

/**
 * Usługa urządzenia (foreground): sprzęt, gniazdo WebSocket do lokalnego serwera
 * (`/ws?channel=device:ID`) z poleceniami dla kiosku, pytanie huba o przepięcie
 * oraz okresowe prace, których nie uruchamia nic innego.
 *
 * Wiadomości serwera (`type`): `set_url{url}`, `reload`, `screenshot`, `screen_power{off}`,
 * `branding{nazwa}`, `zwolnione`, `adb{minuty}`, `update{wersja,url}`.
 * Urządzenie odsyła `status` (co [OKRES_MS] i po połączeniu), `screenshot{png}` i `adb{…}`.
 */
class HardwareService : Service() {

    /**
     * Created on first use. onCreate touches it first on the worker thread, so the hardware probe
     * does not run on the main thread. Status reports read the printer status from it.
     */
    val hardware: HardwareBundle by lazy { AdapterFactory.create(this, HardwareProbe.probe(this)) }

    @Volatile var displayedUrl: String? = null
    @Volatile var faktycznyUrl: String? = null
    @Volatile var stanTresci: String? = null
    /**
     * Changed only by a screen_power message and sent in every status report.
     */
    @Volatile var ekranWygaszony = false
        private set

    /** Przypięty ekran bez połączenia z serwerem — kiosk nie naprawia wtedy treści. */
    val czekaNaSerwer: Boolean
        get() = HarmonogramRendezvous.czekaNaSerwer(
            config.przypiety,
            bezPolaczeniaOd.let { if (it > 0L) System.currentTimeMillis() - it else 0L },
        )

    /**
     * The screen sets these callbacks. They are invoked directly on the WebSocket listener thread,
     * the worker thread or the network callback thread, and nothing here posts them to the main
     * looper. A handler that touches views must switch threads itself. When a callback is null,
     * its command is dropped.
     */
    var onSetUrl: ((String) -> Unit)? = null
    var onReload: (() -> Unit)? = null
    var onScreenshot: (((Bitmap) -> Unit) -> Unit)? = null
    var onScreenPower: ((Boolean) -> Unit)? = null
    var onConnectivityChanged: ((Boolean) -> Unit)? = null
    var onBrandingChanged: (() -> Unit)? = null
    var onZwolnione: (() -> Unit)? = null

    /**
     * Assigned at the very start of onCreate; everything that reads it runs after that.
     */
    private lateinit var config: AppConfig
    /**
     * Ping frames every 30 s let OkHttp notice a dead connection and report it through onFailure,
     * which starts the reconnect.
     */
    private val klient = OkHttpClient.Builder().pingInterval(30, TimeUnit.SECONDS).build()
    /**
     * One thread runs every job in turn, so ostatniePytanie and odstepPytania, touched only by
     * pytajHub, are never read concurrently. Daemon threads do not keep the process alive.
     */
    private val prace = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "hardware-service").apply { isDaemon = true } }
    /**
     * Runs self-updates on the IO pool. SupervisorJob keeps one failed update from cancelling the
     * whole scope. The scope is cancelled in onDestroy.
     */
    private val zakres = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val glowny = Handler(Looper.getMainLooper())
    /**
     * The socket currently trusted; null while disconnected or after a deliberate drop. Every
     * listener callback compares against it by identity.
     */
    @Volatile private var gniazdo: WebSocket? = null
    /**
     * Wall-clock time of the first drop in the current outage; 0 while connected or before any
     * drop. czekaNaSerwer turns it into the elapsed outage time.
     */
    @Volatile private var bezPolaczeniaOd = 0L
    /**
     * Count of consecutive failed connections. It sets the reconnect delay and is passed to the
     * hub schedule. It is reset on open and in przelaczGniazdo.
     */
    @Volatile private var nieudanePolaczenia = 0
    private var ostatniePytanie = 0L
    private var odstepPytania = 0L
    /**
     * Kept only when registration succeeded, so onDestroy unregisters exactly what was registered.
     */
    private var siec: ConnectivityManager.NetworkCallback? = null

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Order matters: config exists before instance is published, and the notification channel
     * exists before startForeground posts its notification. Slow startup work goes to the worker
     * thread.
     */
    override fun onCreate() {
        super.onCreate()
        config = AppConfig(this)
        instance = this
        val nm = getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(NotificationChannel(KANAL, "Usługa urządzenia", NotificationManager.IMPORTANCE_LOW))
        startForeground(1, Notification.Builder(this, KANAL)
            .setContentTitle("Kolejka").setContentText("Ekran połączony z systemem kolejkowym")
            .setSmallIcon(pl.talralio.queue.R.mipmap.ic_launcher).build())
        // Does nothing while the device is not pinned.
        polacz()
        sledzSiec()
        BlokadyUrzadzenia.pilnujJasnosci(this)
        // Touching hardware here forces the lazy probe onto the worker thread before the server
        // files are fetched.
        prace.execute {
            hardware
            UrzadPlacowki.zapewnij(this, config.serverUrl)
            odswiezPlikiSerwera()
        }
        // Each repeating job is wrapped in bezpiecznie, because scheduleWithFixedDelay stops
        // repeating a task once a run throws. pytajHub runs on a fixed tick and decides itself
        // whether to ask. The status report first waits one OKRES_MS, since onOpen already reports
        // on connection.
        prace.scheduleWithFixedDelay({ bezpiecznie { pytajHub() } }, 0, HarmonogramRendezvous.ODSTEP_POLECENIA_MS, TimeUnit.MILLISECONDS)
        prace.scheduleWithFixedDelay({ bezpiecznie { DostepAdb.pilnuj(this, config) } }, 0, 1, TimeUnit.MINUTES)
        prace.scheduleWithFixedDelay({ bezpiecznie { raportuj() } }, OKRES_MS, OKRES_MS, TimeUnit.MILLISECONDS)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    /**
     * instance is cleared first, so a reconnect already posted to the main looper sees the service
     * gone and does nothing.
     */
    override fun onDestroy() {
        instance = null
        siec?.let { getSystemService(ConnectivityManager::class.java)!!.unregisterNetworkCallback(it) }
        // gniazdo is cleared before cancel, so the cancelled socket's callback fails the identity
        // check and schedules no reconnect. przelaczGniazdo and the zwolnione command use the same
        // pattern.
        gniazdo.also { gniazdo = null }?.cancel()
        // shutdownNow interrupts a running job and drops the queued ones.
        prace.shutdownNow()
        zakres.cancel()
        super.onDestroy()
    }

    /** Zrywa gniazdo i łączy się od nowa z zapisanym właśnie serwerem. */
    fun przelaczGniazdo() {
        // Dropping the old socket this way schedules no reconnect for it. The counter reset makes
        // the new socket's backoff start from the shortest delay. polacz then reads the serverUrl
        // that was just saved.
        gniazdo.also { gniazdo = null }?.cancel()
        nieudanePolaczenia = 0
        polacz()
        prace.execute { bezpiecznie { UrzadPlacowki.zapewnij(this, config.serverUrl); odswiezPlikiSerwera() } }
    }

    private fun polacz() {
        if (!config.przypiety) return
        // The WebSocket scheme follows serverUrl: https gives wss and anything else gives ws.
        // wsUrl is appended as is.
        val schemat = if (config.serverUrl.startsWith("https://")) "wss://" else "ws://"
        val zadanie = Request.Builder().url(schemat + config.wsUrl).build()
        gniazdo = klient.newWebSocket(zadanie, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // A late open from a replaced socket is ignored.
                if (webSocket !== gniazdo) return
                Log.i(TAG, "WebSocket połączony: ${zadanie.url}")
                nieudanePolaczenia = 0
                bezPolaczeniaOd = 0L
                // Reports status at once rather than waiting for the next periodic report.
                prace.execute { bezpiecznie { raportuj() } }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Messages from a replaced socket are ignored. Malformed JSON or a failing command
                // is logged by bezpiecznie and leaves the socket open.
                if (webSocket === gniazdo) bezpiecznie { wykonaj(JSONObject(text)) }
            }

            // A clean close and a failure take the same reconnect path.
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = zerwane(webSocket)

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.w(TAG, "WebSocket: ${t.message}")
                zerwane(webSocket)
            }
        })
    }

    private fun zerwane(webSocket: WebSocket) {
        // Only the current socket triggers a reconnect.
        if (webSocket !== gniazdo) return
        gniazdo = null
        // Keeps the time of the first drop, so repeated failures do not restart the outage clock.
        if (bezPolaczeniaOd == 0L) bezPolaczeniaOd = System.currentTimeMillis()
        // The delay is 1000 ms shifted left by the failure count, with the shift capped at 6 and
        // the result capped at 60 s. One failure waits 2 s, three wait 8 s and five wait 32 s. Six
        // or more wait 60 s, because 64 s exceeds the cap.
        nieudanePolaczenia++
        val zwloka = (1000L shl nieudanePolaczenia.coerceAtMost(6)).coerceAtMost(60_000L)
        // When the delay fires, the reconnect is skipped if another socket was opened meanwhile or
        // the service was destroyed.
        glowny.postDelayed({ if (gniazdo == null && instance === this) polacz() }, zwloka)
    }

    private fun wyslij(obj: JSONObject) {
        // With no socket, the message is dropped silently.
        gniazdo?.send(obj.toString())
    }

    private fun wykonaj(m: JSONObject) {
        Log.i(TAG, "Polecenie serwera: ${m.optString("type")}")
        // Unknown or missing types have no effect. Missing fields read as defaults: no url skips
        // set_url, no off means the screen is on, no nazwa stores an empty name, and no minuty
        // passes 0.
        when (m.optString("type")) {
            "set_url" -> m.optString("url").takeIf { it.isNotBlank() }?.let { onSetUrl?.invoke(it) }
            "reload" -> onReload?.invoke()
            "screenshot" -> onScreenshot?.invoke { bitmap ->
                val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                // PNG ignores the quality argument. NO_WRAP keeps the Base64 text on one line
                // inside the JSON string.
                wyslij(JSONObject().put("type", "screenshot").put("png", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)))
            }
            "screen_power" -> {
                ekranWygaszony = m.optBoolean("off")
                onScreenPower?.invoke(ekranWygaszony)
            }
            "branding" -> {
                config.zapamietajNazweSystemu(m.optString("nazwa"))
                onBrandingChanged?.invoke()
            }
            "zwolnione" -> {
                // The socket is cleared before cancel, so no reconnect follows. After the
                // assignment is forgotten, polacz would also stop at its pinned check.
                config.zapomnijPrzypisanie()
                gniazdo.also { gniazdo = null }?.cancel()
                onZwolnione?.invoke()
            }
            "adb" -> wyslij(DostepAdb.ustawOkno(this, config, m.optInt("minuty")).put("type", "adb"))
            "update" -> {
                // The decision compares the running version with the offered one, given the
                // detected device mode. The install runs in the coroutine scope, so the socket
                // thread is not blocked.
                val akcja = UpdateDecision.evaluate(BuildConfig.VERSION_NAME, m.optString("wersja"), DeviceMode.detect(this))
                zakres.launch { SelfUpdater(this@HardwareService).apply(akcja, m.optString("url")) }
            }
        }
    }

    private fun raportuj() {
        val instalacja = WynikInstalacji.odczytaj(this)
        wyslij(JSONObject()
            .put("type", "status")
            .put("displayed_url", displayedUrl)
            .put("faktyczny_url", faktycznyUrl)
            .put("stan_tresci", stanTresci)
            .put("ekran_wygaszony", ekranWygaszony)
            .put("printer", hardware.printer.status.wire)
            .put("instalacja", instalacja)
            .put("app_version", BuildConfig.VERSION_NAME))
        // The stored install result is confirmed only when a socket existed at send time. A report
        // made without a socket keeps the result for the next one.
        if (instalacja != null && gniazdo != null) WynikInstalacji.potwierdz(this)
    }

    /** Pytanie huba o polecenie przepięcia, w tempie [HarmonogramRendezvous]. */
    private fun pytajHub() {
        val teraz = System.currentTimeMillis()
        // Called on every tick; czyPytac decides from the last question time, the failure count
        // and the current interval whether this tick asks.
        if (!HarmonogramRendezvous.czyPytac(teraz, ostatniePytanie, nieudanePolaczenia, odstepPytania)) return
        // The time and a fresh jittered interval are set before the network call, so a failing
        // request still pushes the next question back.
        ostatniePytanie = teraz
        odstepPytania = HarmonogramRendezvous.odstepZRozrzutem(nieudanePolaczenia, Random.nextDouble())
        val klientHuba = OnboardingClient(this, config)
        // Any answer other than a move command ends the tick without replying to the hub.
        val polecenie = klientHuba.pytajOPolecenie() as? PolecenieHuba.Przepnij ?: return
        // The target server is checked first, and only an Ok result changes the saved
        // configuration.
        val wynik = when (val s = SerwerLokalny.sprawdzPolecenie(polecenie.serverUrl)) {
            is SerwerLokalny.Wynik.Ok -> {
                config.serverUrl = s.adres
                config.zapamietajNazweSystemu(s.marka)
                config.pakietPro = s.pro
                // The socket switch is posted to the main looper, while the screen gets its new
                // address immediately. That address is the remembered target rebased onto the new
                // server, or webUrl when there is none.
                glowny.post { przelaczGniazdo() }
                onSetUrl?.invoke(AppConfig.celPrzypietego(config.zapamietanyCel, config.serverUrl) ?: config.webUrl)
                WynikPolecenia(polecenie.zadanieId, true)
            }
            is SerwerLokalny.Wynik.Blad -> WynikPolecenia(polecenie.zadanieId, false, s.zdanie)
        }
        // The outcome goes back to the hub with the task id: success, or failure with the sentence
        // from the check.
        klientHuba.pytajOPolecenie(wynik)
    }

    private fun odswiezPlikiSerwera() {
        // The buffer fetches from the API URL through this lambda; a response that is not a
        // success becomes an IOException.
        BuforEkranuWyjatkow.w(filesDir).odswiez(config.apiUrl) { adres ->
            klient.newCall(Request.Builder().url(adres).build()).execute().use { odp ->
                if (!odp.isSuccessful) throw IOException("HTTP ${odp.code}")
                odp.body!!.bytes()
            }
        }
        // A dark logo is fetched only when its URL is set.
        config.logoCiemneUrl.takeIf { it.isNotBlank() }?.let { LogoPlacowki.dla(this).pobierzCiemne(it) }
    }

    private fun sledzSiec() {
        val cb = object : ConnectivityManager.NetworkCallback() {
            // The argument means offline: true when the default network is lost, false when one
            // becomes available.
            override fun onAvailable(network: Network) { onConnectivityChanged?.invoke(false) }
            override fun onLost(network: Network) { onConnectivityChanged?.invoke(true) }
        }
        // If registration throws, tracking is skipped and siec stays null.
        try {
            getSystemService(ConnectivityManager::class.java)!!.registerDefaultNetworkCallback(cb)
            siec = cb
        } catch (e: Exception) {
            Log.w(TAG, "Bez śledzenia sieci: ${e.message}")
        }
    }

    private inline fun bezpiecznie(praca: () -> Unit) {
        // Catches Exception but not Error, and logs it with the stack trace.
        try { praca() } catch (e: Exception) { Log.w(TAG, "Praca usługi: ${e.message}", e) }
    }

    companion object {
        private const val TAG = "HardwareService"
        private const val KANAL = "usluga_urzadzenia"
        private const val OKRES_MS = 30_000L

        /**
         * Set in onCreate, cleared in onDestroy, and read from any thread. The JvmName and
         * getInstance give Java callers an accessor.
         */
        @Volatile
        @get:JvmName("biezaca")
        var instance: HardwareService? = null
            private set

        @JvmStatic
        fun getInstance(): HardwareService? = instance

        /** Stan łącza: `typ` (wifi / ethernet / inne / brak) i dla Wi-Fi `rssi_dbm`. */
        fun stanLacza(ctx: Context): JSONObject {
            val out = JSONObject()
            val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
            // Keeps only networks with the internet capability and takes the first one after
            // sorting with WifiFirstComparator. Its transport maps to wifi, ethernet or inne, or
            // to brak when no network qualifies.
            @Suppress("DEPRECATION")
            val lacze = cm.allNetworks.mapNotNull { cm.getNetworkCapabilities(it) }
                .filter { it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
                .sortedWith(WifiFirstComparator())
                .firstOrNull()
            out.put("typ", when {
                lacze == null -> "brak"
                lacze.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                lacze.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                else -> "inne"
            })
            // Signal strength is added only for Wi-Fi and only for readings above -127; otherwise
            // the key is absent.
            if (lacze != null && lacze.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                @Suppress("DEPRECATION")
                val rssi = (ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as android.net.wifi.WifiManager).connectionInfo?.rssi
                if (rssi != null && rssi > -127) out.put("rssi_dbm", rssi)
            }
            return out
        }
    }
}
