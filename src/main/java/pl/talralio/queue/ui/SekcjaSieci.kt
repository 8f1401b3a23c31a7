/*
 * Builds the "Sieć" part of a service screen inside a given LinearLayout and keeps it current: a
 * main-thread Handler refreshes link state every five seconds, and a background thread probes the
 * queue server. When the app is device owner, it also grants itself location and Wi-Fi
 * permissions, lists scan results in a Spinner, and adds or removes WifiConfiguration entries to
 * connect to or forget a network. Call dodaj once first, because it creates the views that the
 * other methods write to. After that, wznow and wstrzymaj are meant to be called in pairs: one
 * starts the refresh loop and the scan receiver, the other stops them. Status messages go to one
 * TextView, chosen by komunikat.
 */
package pl.talralio.queue.ui

import android.Manifest
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.InputType
import android.util.Log
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.location.LocationManager

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import kotlin.concurrent.thread

import pl.talralio.queue.admin.QueueDeviceAdminReceiver
import pl.talralio.queue.config.AppConfig
import pl.talralio.queue.net.SerwerLokalny
import pl.talralio.queue.net.SiecWifi
import pl.talralio.queue.service.Capabilities
import pl.talralio.queue.service.HardwareService

/**
 * Sekcja „Sieć" ekranu serwisowego: pokazuje stan łącza i serwera kolejki,
 * a gdy aplikacja jest właścicielem urządzenia, pozwala też wybrać sieć Wi-Fi,
 * połączyć się z nią i ją zapomnieć.
 */
class SekcjaSieci(
    private val akt: AppCompatActivity,
    private val config: AppConfig,
) {
    companion object {
        private const val TAG = "SekcjaSieci"

        /** Co ile ms odświeżamy stan łącza. */
        private const val ODSTEP_MS = 5_000L

        /**
         * ARGB colour ints, passed straight to setTextColor for status and label text.
         */
        private const val BIALY = 0xFFFFFFFF.toInt()
        private const val SZARY = 0xFF9CA3AF.toInt()
        private const val ZOLTY = 0xFFFBBF24.toInt()
        private const val ZIELONY = 0xFF10B981.toInt()
        private const val CZERWONY = 0xFFEF4444.toInt()
    }

    /**
     * The WifiManager is taken from the application context, not the activity. Every Wi-Fi read
     * and change in this class goes through it.
     */
    private val wm = akt.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val dpm = akt.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    /**
     * Admin component that every DevicePolicyManager call here needs; those calls succeed only in
     * device-owner mode.
     */
    private val admin = QueueDeviceAdminReceiver.componentName(akt)

    /** Czy aplikacja jest właścicielem urządzenia (tylko wtedy zmieniamy Wi-Fi sami). */
    private val wlasciciel = Capabilities.isDeviceOwner(akt)

    /**
     * These two are lateinit and are assigned only in dodaj, so odswiezStan and sprawdzSerwer fail
     * if they run before dodaj.
     */
    private lateinit var stanLacza: TextView
    private lateinit var stanSerwera: TextView
    /**
     * The nullable views stay null outside device-owner mode; code that uses them checks for null
     * or returns early.
     */
    private var stanWifi: TextView? = null
    private var przelacznik: Switch? = null

    /** Wyniki ostatniego skanu — wiersz spinnera indeksuje WPROST tę listę. */
    private var sieci: List<SiecWifi.Siec> = emptyList()
    /**
     * Row N of this Spinner is sieci[N]; the single placeholder row shown for an empty scan has no
     * entry, so it reads as no selection.
     */
    private var listaSieci: Spinner? = null
    private var haslo: EditText? = null

    /** Podczas programowego ustawiania przełącznika (inaczej nasza zmiana wracałaby do nas echem). */
    private var ustawianiePrzelacznika = false

    /** Otworzyliśmy ustawienia systemu Wi-Fi — przy powrocie przywracamy listę blokady kiosku. */
    private var ustawieniaOtwarte = false

    /**
     * Handler on the main looper, so the periodic refresh and every delayed callback below may
     * touch views directly.
     */
    private val zegar = Handler(Looper.getMainLooper())

    /**
     * Reposts itself after each run, so the loop keeps going until wstrzymaj removes it.
     */
    private val odswiezanie = object : Runnable {
        override fun run() {
            odswiezStan()
            zegar.postDelayed(this, ODSTEP_MS)
        }
    }

    /** System dokończył skan — wypełniamy listę, choćby zrobił go ktoś inny. */
    private val odbiornikSkanu = object : BroadcastReceiver() {
        // Runs on the main thread for every finished scan, including scans this class did not
        // start.
        override fun onReceive(c: Context, i: Intent) {
            pokazWynikiSkanu()
            if (sieci.isEmpty()) {
                komunikat(
                    "Wi-Fi nie widzi żadnej sieci w zasięgu. Jeśli w ustawieniach Wi-Fi systemu też ich nie ma, sprawdź moduł Wi-Fi ekranu.",
                    ZOLTY,
                )
            }
        }
    }

    /**
     * Must be called once, before wznow. Calling it again would add a second set of views and
     * replace the references to the first.
     */
    fun dodaj(layout: LinearLayout) {
        // Permissions are granted before any view exists, so the first scan read in wznow can
        // already return results.
        nadajUprawnienia()

        // An empty TextView with top padding serves as a spacer; the same trick appears after each
        // button.
        layout.addView(TextView(akt).apply { setPadding(0, 48, 0, 0) })

        layout.addView(TextView(akt).apply {
            text = "Sieć"
            textSize = 18f
            setTextColor(BIALY)
            setPadding(0, 0, 0, 8)
        })

        stanLacza = podpis(layout, SZARY)

        stanSerwera = podpis(layout, SZARY)
        przycisk(layout, "Odśwież i sprawdź serwer") {
            odswiezStan()
            sprawdzSerwer()
        }

        // The Wi-Fi controls are built only for a device owner; otherwise one explanatory line
        // takes their place.
        if (wlasciciel) {
            przelacznik = Switch(akt).apply {
                text = "Wi-Fi włączone"
                textSize = 14f
                setTextColor(BIALY)
                setPadding(0, 8, 0, 16)
                // The flag lets odswiezStan sync the switch to the real Wi-Fi state without
                // starting przelaczWifi.
                setOnCheckedChangeListener { _, wlacz ->
                    if (!ustawianiePrzelacznika) przelaczWifi(wlacz)
                }
            }.also { layout.addView(it) }

            przycisk(layout, "Szukaj sieci") { szukaj() }

            etykieta(layout, "Sieć Wi-Fi")
            listaSieci = Spinner(akt).also { layout.addView(it) }

            layout.addView(TextView(akt).apply { setPadding(0, 12, 0, 0) })
            etykieta(layout, "Hasło sieci")
            haslo = EditText(akt).apply {
                textSize = 16f
                setTextColor(BIALY)
                setBackgroundColor(0xFF374151.toInt())
                setPadding(24, 16, 24, 16)
                // Hasło jest maskowane.
                inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
                imeOptions = EditorInfo.IME_ACTION_DONE
                isSingleLine = true
            }.also { layout.addView(it) }

            layout.addView(TextView(akt).apply { setPadding(0, 12, 0, 0) })
            stanWifi = podpis(layout, SZARY)

            przycisk(layout, "Połącz") { polacz() }
            przycisk(layout, "Zapomnij sieć") { zapomnij() }
        } else {
            // Bez trybu właściciela urządzenia nie mamy czym zmieniać Wi-Fi — mówimy to wprost,
            // zamiast pokazywać przyciski, które nic nie zrobią.
            podpis(layout, SZARY).text = "Ekran nie jest w trybie właściciela urządzenia: sieć Wi-Fi ustawisz w ustawieniach systemu."
        }

        // Added in both modes, so the system Wi-Fi settings can always be reached.
        przycisk(layout, "Ustawienia Wi-Fi systemu") { otworzUstawienia() }
    }

    /** Wejście na kartę: przywrócona lista kiosku, nasłuch skanów, świeży stan i sprawdzenie serwera. */
    fun wznow() {
        // Set only by otworzUstawienia after it widened the lock-task list. Here the list shrinks
        // back to this package alone, and the flag is cleared even if that call fails.
        if (ustawieniaOtwarte) {
            ustawieniaOtwarte = false
            try {
                dpm.setLockTaskPackages(admin, arrayOf(akt.packageName))
            } catch (e: Exception) {
                Log.w(TAG, "Przywrócenie listy blokady kiosku: ${e.message}")
            }
        }
        if (wlasciciel) {
            // Registered non-exported, so only system broadcasts reach it; wstrzymaj unregisters
            // it.
            ContextCompat.registerReceiver(
                akt,
                odbiornikSkanu,
                IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION),
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
            // Shows whatever results the system already holds, without waiting for a new scan.
            pokazWynikiSkanu()
        }
        // Removing before posting keeps a single refresh loop even if wznow runs twice without
        // wstrzymaj between.
        zegar.removeCallbacks(odswiezanie)
        zegar.post(odswiezanie)
        sprawdzSerwer()
    }

    fun wstrzymaj() {
        zegar.removeCallbacks(odswiezanie)
        if (wlasciciel) {
            // unregisterReceiver throws if the receiver was never registered; that case is ignored
            // here.
            try {
                akt.unregisterReceiver(odbiornikSkanu)
            } catch (e: Exception) {
            }
        }
    }

    // --- stan -----------------------------------------------------------------

    private fun odswiezStan() {
        // Reads the link description as keyed values. A missing "typ" counts as "brak", and a
        // missing "rssi_dbm" gives null instead of zero.
        val lacze = HardwareService.stanLacza(akt)
        val typ = lacze.optString("typ", "brak")
        val rssi = if (lacze.has("rssi_dbm")) lacze.optInt("rssi_dbm") else null
        // The SSID is read only on a Wi-Fi link; a failing read passes null to nazwaSieci.
        val ssid = if (typ == "wifi") {
            SiecWifi.nazwaSieci(
                try {
                    wm.connectionInfo.ssid
                } catch (e: Exception) {
                    null
                }
            )
        } else null

        // opisLacza returns separate lines, which are joined into one multi-line label.
        stanLacza.text = SiecWifi.opisLacza(typ, ssid, SerwerLokalny.adresEkranu(), rssi)
            .joinToString("\n")

        // Flaga sprawia, że programowa zmiana przełącznika nie wraca do listenera.
        przelacznik?.let {
            // The flag is set and cleared around the assignment; setChecked notifies the listener
            // synchronously, so the listener sees it set.
            ustawianiePrzelacznika = true
            it.isChecked = wm.isWifiEnabled
            ustawianiePrzelacznika = false
        }
    }

    /** Sprawdza w tle, czy serwer kolejki odpowiada, i pokazuje wynik. */
    private fun sprawdzSerwer() {
        // An empty or whitespace-only serverUrl stops here, and no thread is started.
        if (config.serverUrl.isBlank()) {
            stanSerwera.text = "Serwer: nie jest ustawiony."
            stanSerwera.setTextColor(ZOLTY)
            return
        }
        stanSerwera.text = "Serwer: sprawdzam..."
        stanSerwera.setTextColor(SZARY)

        // The network probe runs on a daemon thread, off the main thread. Its result is applied
        // through runOnUiThread, since views may only be changed there.
        thread(isDaemon = true) {
            val wynik = SerwerLokalny.markaPod(config.apiUrl)
            akt.runOnUiThread {
                // Wynik has exactly the two cases handled below: a brand string on success, or a
                // sentence describing the failure.
                when (wynik) {
                    is SerwerLokalny.Wynik.Ok -> {
                        stanSerwera.text = "Serwer odpowiada (${wynik.marka})."
                        stanSerwera.setTextColor(ZIELONY)
                    }
                    is SerwerLokalny.Wynik.Blad -> {
                        stanSerwera.text = "Serwer nie odpowiada. ${wynik.zdanie}"
                        stanSerwera.setTextColor(CZERWONY)
                    }
                }
            }
        }
    }

    // --- uprawnienia i przełączanie --------------------------------------------

    /**
     * Jako właściciel urządzenia nadajemy sobie uprawnienia potrzebne do skanu
     * Wi-Fi i włączamy usługę lokalizacji, jeśli jest wyłączona.
     */
    private fun nadajUprawnienia() {
        // Without device owner, setPermissionGrantState and setLocationEnabled cannot be used, so
        // nothing is attempted.
        if (!wlasciciel) return
        val uprawnienia = buildList {
            add(Manifest.permission.ACCESS_FINE_LOCATION)
            add(Manifest.permission.ACCESS_COARSE_LOCATION)
            // NEARBY_WIFI_DEVICES exists only from Android 13, so it is requested only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.NEARBY_WIFI_DEVICES)
        }
        // Only permissions not yet held are granted. A failure is logged per permission, and the
        // loop continues.
        uprawnienia.forEach { u ->
            if (akt.checkSelfPermission(u) != PackageManager.PERMISSION_GRANTED) {
                try {
                    dpm.setPermissionGrantState(admin, akt.packageName, u, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
                } catch (e: Exception) {
                    Log.w(TAG, "Uprawnienie $u: ${e.message}")
                }
            }
        }
        // LocationManager.isLocationEnabled and DevicePolicyManager.setLocationEnabled need
        // Android 11.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                val lm = akt.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                if (!lm.isLocationEnabled) dpm.setLocationEnabled(admin, true)
            } catch (e: Exception) {
                Log.w(TAG, "Usługa lokalizacji: ${e.message}")
            }
        }
    }

    /**
     * Runs only from the switch listener, and only for a change the user made.
     */
    private fun przelaczWifi(wlacz: Boolean) {
        @Suppress("DEPRECATION") // jako właściciel urządzenia wciąż wolno
        if (!wm.setWifiEnabled(wlacz)) {
            komunikat("System nie pozwolił przełączyć Wi-Fi.", CZERWONY)
        } else {
            komunikat(if (wlacz) "Włączam Wi-Fi..." else "Wi-Fi wyłączone.", SZARY)
        }
        // The switch and link text are re-read after 2 s, once the state has had time to change.
        zegar.postDelayed({ odswiezStan() }, 2_000)
    }

    // --- skan i lista ----------------------------------------------------------

    private fun szukaj() {
        // A scan is pointless with the radio off, so the method returns before startScan.
        if (!wm.isWifiEnabled) {
            komunikat("Najpierw włącz Wi-Fi.", ZOLTY)
            return
        }
        // System może odmówić skanu; wtedy pokazujemy ostatnie znane wyniki.
        val ruszyl = try {
            @Suppress("DEPRECATION") wm.startScan()
        } catch (e: Exception) {
            false
        }
        komunikat(
            if (ruszyl) "Szukam sieci..."
            else "System chwilowo nie pozwala szukać (najwyżej kilka razy na 2 minuty), pokazuję ostatnie wyniki.",
            SZARY,
        )
        // Cached results are shown at once; if the scan started, the receiver refills the list
        // when it finishes.
        pokazWynikiSkanu()
    }

    /** Wypełnia spinner wynikami skanu, zachowując wybraną sieć. */
    private fun pokazWynikiSkanu() {
        // No Spinner exists outside device-owner mode, so there is nothing to fill.
        val lista = listaSieci ?: return
        val wyniki: List<ScanResult> = try {
            wm.scanResults
        } catch (e: Exception) {
            Log.w(TAG, "Wyniki skanu: ${e.message}")
            emptyList()
        }
        // Each ScanResult is reduced to a triple of SSID, signal level and capability string
        // before SiecWifi builds the list.
        val swieze = SiecWifi.listaSieci(wyniki.map { sr -> Triple(sr.SSID, sr.level, sr.capabilities) })
        // The old selection is read before sieci is replaced. Example: "X" was row 2 and appears
        // at row 0 of the new list, so row 0 is selected below.
        val wybrana = sieci.getOrNull(lista.selectedItemPosition)?.ssid
        sieci = swieze

        // The placeholder row has no matching entry in the empty sieci, so wybrana() returns null
        // while it shows.
        val wiersze = if (swieze.isEmpty()) listOf("Brak widocznych sieci") else swieze.map(SiecWifi::opisSieci)
        lista.adapter = ArrayAdapter(
            akt,
            android.R.layout.simple_spinner_dropdown_item,
            wiersze,
        )
        // Żeby lista pod palcem nie przeskakiwała przy każdym odświeżeniu.
        swieze.indexOfFirst { it.ssid == wybrana }.takeIf { it >= 0 }?.let { lista.setSelection(it) }
    }

    /**
     * Returns null with no Spinner, or when the selected row has no entry in sieci.
     */
    private fun wybrana(): SiecWifi.Siec? = listaSieci?.let { sieci.getOrNull(it.selectedItemPosition) }

    // --- połączenie i zapominanie ----------------------------------------------

    private fun polacz() {
        // A null selection, whether from no scan yet or the placeholder row, stops the method
        // before anything changes.
        val siec = wybrana() ?: run {
            komunikat("Wybierz sieć z listy (najpierw „Szukaj sieci”).", ZOLTY)
            return
        }
        // haslo is null only outside device-owner mode, where this method has no button.
        val pole = haslo ?: return
        val wpisane = pole.text.toString()

        // A non-null result from bladHasla is the message to show, and no connection is attempted.
        SiecWifi.bladHasla(siec.zabezpieczenie, wpisane)?.let {
            komunikat(it, ZOLTY)
            return
        }
        // Sieci WPA3 nie dodajemy jako WPA2: bez Androida 11+ mówimy wprost, dlaczego się nie da.
        if (siec.zabezpieczenie == SiecWifi.Zabezpieczenie.WPA3 && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            komunikat("Ten ekran nie obsługuje sieci WPA3: połącz ją w ustawieniach systemu.", ZOLTY)
            return
        }

        try {
            // The radio is switched on if needed, and every older entry with this SSID is removed,
            // before the new entry is added.
            if (!wm.isWifiEnabled) @Suppress("DEPRECATION") wm.setWifiEnabled(true)

            // Zaczynamy od czystej karty: stary wpis o tym SSID nie zastąpi wpisanego hasła.
            usunZapisane(siec.ssid)

            @Suppress("DEPRECATION") // jako właściciel urządzenia sieć dodajemy WPROST
            val konfiguracja = WifiConfiguration().apply {
                SSID = SiecWifi.cytujSsid(siec.ssid)
                when (siec.zabezpieczenie) {
                    SiecWifi.Zabezpieczenie.WPA3 -> {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            setSecurityParams(WifiConfiguration.SECURITY_TYPE_SAE)
                        }
                        preSharedKey = SiecWifi.kluczPsk(wpisane)
                    }
                    SiecWifi.Zabezpieczenie.WPA -> {
                        allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
                        preSharedKey = SiecWifi.kluczPsk(wpisane)
                    }
                    else -> {
                        allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                    }
                }
            }

            @Suppress("DEPRECATION")
            val id = wm.addNetwork(konfiguracja)
            // addNetwork returns -1 when the system rejects the configuration.
            if (id == -1) {
                komunikat("System odrzucił sieć „${siec.ssid}”.", CZERWONY)
                return
            }
            @Suppress("DEPRECATION")
            wm.disconnect()
            @Suppress("DEPRECATION")
            if (wm.enableNetwork(id, true)) {
                @Suppress("DEPRECATION")
                wm.reconnect()
                komunikat("Łączę z siecią „${siec.ssid}”... Stan łącza odświeży się sam.", ZOLTY)
                // After 10 s the server is checked again over the new link.
                zegar.postDelayed({ sprawdzSerwer() }, 10_000)
            } else {
                komunikat("System nie pozwolił połączyć sieci „${siec.ssid}”.", CZERWONY)
            }
        } catch (e: Exception) {
            // Only the exception class is logged, not its message.
            Log.w(TAG, "Połączenie z siecią: ${e.javaClass.simpleName}")
            komunikat("Nie udało się dodać sieci „${siec.ssid}”.", CZERWONY)
        } finally {
            // The finally block clears the field on every path out of the try, including the early
            // return after a rejected addNetwork.
            pole.setText("") // hasło nie zostaje w polu, niezależnie od wyniku
        }
    }

    private fun zapomnij() {
        // With no list entry selected, the network the device is currently connected to is used
        // instead.
        val ssid = wybrana()?.ssid ?: run {
            // Nic nie wybrano z listy: bierzemy sieć, z którą ekran jest połączony.
            val dzis = SiecWifi.nazwaSieci(
                try {
                    wm.connectionInfo.ssid
                } catch (e: Exception) {
                    null
                }
            )
            if (dzis == null) {
                komunikat("Wybierz sieć z listy.", ZOLTY)
                return
            }
            dzis
        }
        // The message depends on the count: 0 means there was no saved entry with that SSID, or
        // its removal failed.
        val usuniete = usunZapisane(ssid)
        komunikat(
            if (usuniete > 0) "Ekran zapomniał sieć „$ssid”." else "Ekran nie ma zapisanej sieci „$ssid”.",
            if (usuniete > 0) ZIELONY else ZOLTY,
        )
        // Link state is refreshed after 2 s, when the removal can already show on the connection.
        zegar.postDelayed({ odswiezStan() }, 2_000)
    }

    /** Zwraca, ile zapisanych wpisów o tym SSID zdjął. */
    private fun usunZapisane(ssid: String): Int {
        // WifiConfiguration.SSID holds the quoted form, so the comparison uses cytujSsid instead
        // of the bare name.
        val cytat = SiecWifi.cytujSsid(ssid)
        @Suppress("DEPRECATION")
        val zapisane: List<WifiConfiguration> = try {
            // A null list, or an exception, counts as having no saved networks.
            wm.configuredNetworks ?: emptyList()
        } catch (e: Exception) {
            Log.w(TAG, "Zapisane sieci: ${e.message}")
            emptyList()
        }
        var ile = 0
        // Every saved entry whose SSID matches is removed. Only removals that removeNetwork
        // reports as successful are counted.
        for (sw in zapisane) {
            if (sw.SSID != cytat) continue
            @Suppress("DEPRECATION")
            if (wm.removeNetwork(sw.networkId)) ile++
        }
        return ile
    }

    // --- ustawienia systemu ----------------------------------------------------

    /**
     * Otwiera panel Wi-Fi (Android 10+) albo ogólne ustawienia Wi-Fi. W trybie
     * kiosku dopisuje pakiet ustawień do listy blokady; [wznow] ją przywraca.
     */
    private fun otworzUstawienia() {
        // On Android 10 and later the Wi-Fi panel is tried first, with the full Wi-Fi settings
        // screen as the fallback.
        val kandydaci = listOf(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) Intent(Settings.Panel.ACTION_WIFI) else null,
            Intent(Settings.ACTION_WIFI_SETTINGS),
        ).filterNotNull()
        // The first intent that resolves to an activity is used, together with that activity's
        // package.
        val cel = kandydaci.firstNotNullOfOrNull { intencja ->
            akt.packageManager.resolveActivity(intencja, 0)?.activityInfo?.packageName?.let { intencja to it }
        } ?: run {
            komunikat("Ten ekran nie ma ustawień Wi-Fi systemu.", CZERWONY)
            return
        }
        val (intencja, pakiet) = cel

        val menedzer = akt.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Only in device-owner mode with lock task active: the settings package is added to the
        // allowed list so it can open. The restore flag is set only if that call succeeded.
        if (wlasciciel && menedzer.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE) {
            try {
                dpm.setLockTaskPackages(admin, arrayOf(akt.packageName, pakiet))
                ustawieniaOtwarte = true
            } catch (e: Exception) {
                Log.w(TAG, "Lista blokady kiosku: ${e.message}")
            }
        }

        try {
            // A failed launch leaves the widened lock-task list and the flag as they are; wznow
            // resets them on return.
            akt.startActivity(intencja)
        } catch (e: Exception) {
            Log.w(TAG, "Ustawienia Wi-Fi: ${e.message}")
            komunikat("Nie udało się otworzyć ustawień Wi-Fi.", CZERWONY)
        }
    }

    // --- pomocniki układu ------------------------------------------------------

    private fun komunikat(zdanie: String, kolor: Int) {
        // Bez pola stanu Wi-Fi (tryb bez właściciela urządzenia) piszemy w polu serwera.
        val ekranik = stanWifi ?: stanSerwera
        ekranik.text = zdanie
        ekranik.setTextColor(kolor)
    }

    /**
     * Small grey caption placed above an input field.
     */
    private fun etykieta(layout: LinearLayout, napis: String) {
        layout.addView(TextView(akt).apply {
            text = napis
            textSize = 12f
            setTextColor(SZARY)
        })
    }

    /**
     * Creates a status TextView, adds it to the layout and returns it, so callers can keep it or
     * set its text right away.
     */
    private fun podpis(layout: LinearLayout, kolor: Int): TextView =
        TextView(akt).apply {
            textSize = 12f
            setTextColor(kolor)
            setPadding(0, 0, 0, 16)
            layout.addView(this)
        }

    /**
     * Adds a styled button that runs akcja on click, followed by a spacer.
     */
    private fun przycisk(layout: LinearLayout, napis: String, akcja: () -> Unit) {
        Button(akt).apply {
            text = napis
            textSize = 14f
            setBackgroundColor(0xFF4B5563.toInt())
            setTextColor(BIALY)
            setPadding(0, 16, 0, 16)
            setOnClickListener { akcja() }
            layout.addView(this)
        }
        layout.addView(TextView(akt).apply { setPadding(0, 12, 0, 0) })
    }
}
