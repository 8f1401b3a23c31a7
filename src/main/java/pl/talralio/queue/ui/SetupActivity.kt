/*
 * Builds, in code, the setup screen an installer uses to register this device with a queue server.
 * A background POST to /api/devices registers it; on success the result is saved to AppConfig, the
 * user waits two seconds, and KioskActivity replaces the task. Other sections offer cloud pairing,
 * network settings through SekcjaSieci, a service PIN change that is gated by the current PIN and
 * its lockout, and ADB and factory-reset service controls. Network work runs on a plain thread,
 * and each UI change goes back through runOnUiThread. SekcjaSieci is created in onCreate and then
 * follows onResume and onPause.
 */
package pl.talralio.queue.ui

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONObject
import pl.talralio.queue.BuildConfig
import pl.talralio.queue.admin.DostepAdb
import pl.talralio.queue.admin.QueueDeviceAdminReceiver
import pl.talralio.queue.config.AppConfig
import pl.talralio.queue.config.BlokadaPinu
import pl.talralio.queue.config.NumerFabryczny
import pl.talralio.queue.net.SerwerLokalny
import pl.talralio.queue.service.HardwareService

/**
 * Ekran konfiguracji: adres serwera, typ ekranu, sieć, PIN serwisowy i serwis.
 */
class SetupActivity : AppCompatActivity() {

    private lateinit var config: AppConfig
    /**
     * Set at the end of onCreate, before the first onResume, so wznow and wstrzymaj always find it
     * initialised.
     */
    private lateinit var siec: SekcjaSieci

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        config = AppConfig(this)

        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(80, 120, 80, 80)
            setBackgroundColor(0xFF1A1A2E.toInt())
        }

        layout.addView(TextView(this).apply {
            text = "Konfiguracja urządzenia"
            textSize = 28f
            setTextColor(0xFFFFFFFF.toInt())
            setPadding(0, 0, 0, 16)
        })

        layout.addView(TextView(this).apply {
            text = "Serwer, rodzaj ekranu, sieć i PIN serwisowy"
            textSize = 14f
            setTextColor(0xFF9CA3AF.toInt())
            setPadding(0, 0, 0, 8)
        })

        layout.addView(TextView(this).apply {
            text = "v${BuildConfig.VERSION_NAME} (build ${BuildConfig.BUILD_NUMBER}) | ${BuildConfig.BUILD_DATE}"
            textSize = 11f
            setTextColor(0xFF6B7280.toInt())
            setPadding(0, 0, 0, 48)
        })

        layout.addView(TextView(this).apply { text = "Adres serwera"; textSize = 12f; setTextColor(0xFF9CA3AF.toInt()) })
        val urlInput = EditText(this).apply {
            setText(config.serverUrl)
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_URI
            imeOptions = android.view.inputmethod.EditorInfo.IME_ACTION_DONE
            setSingleLine(true)
            textSize = 16f
            setTextColor(0xFFFFFFFF.toInt())
            setBackgroundColor(0xFF374151.toInt())
            setPadding(24, 16, 24, 16)
            hint = "https://adres albo http://IP:PORT"
            setHintTextColor(0xFF6B7280.toInt())
        }
        layout.addView(urlInput)

        layout.addView(TextView(this).apply { setPadding(0, 24, 0, 0) })
        layout.addView(TextView(this).apply { text = "Typ urządzenia"; textSize = 12f; setTextColor(0xFF9CA3AF.toInt()) })
        val typeSpinner = Spinner(this)
        val types = listOf("Wyświetlacz zbiorczy", "Wyświetlacz przygabinetowy", "Kiosk (dotykowy)")
        typeSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, types)
        // Spinner positions 0, 1 and 2 map to the stored types here and back again in the click
        // handler, so both mappings must follow the order of the types list. Any unknown or
        // missing stored type falls back to position 0, the collective display.
        typeSpinner.setSelection(
            when (config.deviceType) {
                "display_cabinet" -> 1
                "kiosk" -> 2
                else -> 0
            }
        )
        layout.addView(typeSpinner)

        layout.addView(TextView(this).apply { setPadding(0, 24, 0, 0) })
        layout.addView(TextView(this).apply { setPadding(0, 24, 0, 0) })

        val statusText = TextView(this).apply {
            text = ""
            textSize = 12f
            setTextColor(0xFF9CA3AF.toInt())
        }
        layout.addView(statusText)

        val saveButton = Button(this).apply {
            text = "Połącz i uruchom"
            textSize = 16f
            setBackgroundColor(0xFF2563EB.toInt())
            setTextColor(0xFFFFFFFF.toInt())
            setPadding(0, 20, 0, 20)
        }
        // Checks the input on the UI thread, sends the request on a worker thread, and reports
        // every outcome in statusText.
        saveButton.setOnClickListener {
            val wpis = urlInput.text.toString().trim()
            if (wpis.isEmpty()) {
                statusText.text = "Podaj adres serwera"
                return@setOnClickListener
            }
            // Null means the text is not accepted as an address, so no request is sent and the
            // status turns red.
            val serverUrl = adresDoRejestracji(wpis)
            if (serverUrl == null) {
                statusText.text = "To nie wygląda na adres. Wpisz na przykład 192.168.1.10 albo https://adres."
                statusText.setTextColor(0xFFEF4444.toInt())
                return@setOnClickListener
            }

            // Mirrors the setSelection mapping above. Any position other than 1 or 2 registers as
            // display_collective.
            val deviceType = when (typeSpinner.selectedItemPosition) {
                1 -> "display_cabinet"
                2 -> "kiosk"
                else -> "display_collective"
            }

            statusText.text = "Łączenie z serwerem..."
            statusText.setTextColor(0xFFFBBF24.toInt())
            // One request at a time: the button comes back only when this one fails.
            saveButton.isEnabled = false

            // Runs off the main thread because HttpURLConnection blocks. Every UI change inside
            // goes through runOnUiThread.
            thread {
                try {
                    // Adres z portem 4200 kierujemy na port 8010 API.
                    val apiUrl = serverUrl.replace(":4200", ":8010")
                    val conn = polaczZPrzekierowaniem("$apiUrl/api/devices")
                    conn.requestMethod = "POST"
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.doOutput = true
                    conn.connectTimeout = 5000
                    conn.readTimeout = 10000

                    // The name joins the hardware model with the chosen type, for example "X
                    // (kiosk)" for a device whose model is X.
                    val deviceName = "${Build.MODEL} ($deviceType)"
                    val body = JSONObject().apply {
                        put("name", deviceName)
                        put("device_type", deviceType)
                        put("model", Build.MODEL)
                        // Numer fabryczny idzie tylko wtedy, gdy udało się go odczytać.
                        NumerFabryczny.odczytaj(this@SetupActivity)
                            .takeIf { it.isNotEmpty() }?.let { put("numer_fabryczny", it) }
                        put("ip_address", getLocalIp())
                        // hardware_id prosto z AppConfig
                        put("hardware_id", config.hardwareId)
                    }

                    // Kotlin's toByteArray encodes as UTF-8. Reading responseCode next is what
                    // sends the request and waits for the status.
                    conn.outputStream.use { it.write(body.toString().toByteArray()) }
                    // Only 200 and 201 go on to read the body. Any other code shows the text from
                    // zdanieOdmowy and ends the thread without saving anything.
                    when (val kod = conn.responseCode) {
                        200, 201 -> {}
                        else -> {
                            conn.disconnect()
                            runOnUiThread {
                                statusText.text = zdanieOdmowy(kod)
                                statusText.setTextColor(0xFFEF4444.toInt())
                                saveButton.isEnabled = true
                            }
                            return@thread
                        }
                    }

                    // The reply must be JSON with an integer id and a string code. If either is
                    // missing, JSONException lands in the catch below and is shown through
                    // zdanieBledu.
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    conn.disconnect()
                    val json = JSONObject(response)

                    // This is the only point where a registration is stored, so a failed request
                    // leaves the earlier configuration as it was.
                    config.zapiszRejestracje(
                        serverUrl,
                        json.getInt("id"),
                        json.getString("code"),
                        deviceType,
                    )

                    // Zapamiętanie nazwy systemu z tego samego serwera.
                    SerwerLokalny.markaPod(config.apiUrl).let { if (it is SerwerLokalny.Wynik.Ok) config.zapamietajNazweSystemu(it.marka) }

                    // The success text reads deviceCode back from config, so it shows the value
                    // just saved.
                    runOnUiThread {
                        statusText.text = "Zarejestrowano! Kod parowania: ${config.deviceCode}"
                        statusText.setTextColor(0xFF10B981.toInt())
                        HardwareService.getInstance()?.przelaczGniazdo()
                        // The two-second delay leaves the pairing code on screen. NEW_TASK with
                        // CLEAR_TASK then starts the kiosk as a fresh task, so Back does not
                        // return to setup.
                        saveButton.postDelayed({
                            startActivity(Intent(this, KioskActivity::class.java).apply {
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            })
                            finish()
                        }, 2000)
                    }
                } catch (e: Exception) {
                    // Covers connection, timeout, write and parse errors alike. The text comes
                    // from SerwerLokalny.zdanieBledu.
                    runOnUiThread {
                        statusText.text = SerwerLokalny.zdanieBledu(e)
                        statusText.setTextColor(0xFFEF4444.toInt())
                        saveButton.isEnabled = true
                    }
                }
            }
        }
        layout.addView(saveButton)

        // Enter na klawiaturze = to samo co "Połącz i uruchom".
        urlInput.setOnEditorActionListener { v, _, _ ->
            val imm = getSystemService(android.content.Context.INPUT_METHOD_SERVICE)
                as InputMethodManager
            // The listener ignores the action id, so any editor action hides the keyboard and
            // triggers the same validation and request as a tap. Returning true consumes the
            // event. While a request runs the button is disabled and a second Enter sends nothing.
            imm.hideSoftInputFromWindow(v.windowToken, 0)
            if (saveButton.isEnabled) saveButton.performClick()
            true
        }

        // Alternatywa: parowanie przez kod w OnboardingActivity.
        layout.addView(TextView(this).apply { setPadding(0, 16, 0, 0) })
        layout.addView(Button(this).apply {
            text = "Parowanie przez chmurę (kod)"
            textSize = 14f
            setBackgroundColor(0xFF4B5563.toInt())
            setTextColor(0xFFFFFFFF.toInt())
            setPadding(0, 16, 0, 16)
            // Finishing here means returning from onboarding does not land back on this screen.
            setOnClickListener {
                startActivity(Intent(this@SetupActivity, OnboardingActivity::class.java))
                finish()
            }
        })

        // Sekcja ustawień sieci.
        siec = SekcjaSieci(this, config)
        // Adds the network section to the same column, below the buttons and above the PIN and
        // service sections, in call order.
        siec.dodaj(layout)

        dodajZmianePinu(layout)
        dodajSerwis(layout)

        setContentView(ScrollView(this).apply {
            isFillViewport = true
            addView(layout)
        })
    }

    /**
     * Forwards resume to the network section so it can restart whatever it pauses.
     */
    override fun onResume() {
        super.onResume()
        siec.wznow()
    }

    /**
     * Pauses the network section before the superclass call, the reverse of onResume.
     */
    override fun onPause() {
        siec.wstrzymaj()
        super.onPause()
    }

    /**
     * Zmiana PIN-u serwisowego. Przed zapisem sprawdza obecny PIN
     * z blokadą po zbyt wielu błędnych próbach.
     */
    private fun dodajZmianePinu(layout: LinearLayout) {
        layout.addView(TextView(this).apply { setPadding(0, 48, 0, 0) })
        layout.addView(TextView(this).apply {
            text = "Zmiana PIN-u serwisowego"
            textSize = 18f
            setTextColor(0xFFFFFFFF.toInt())
            setPadding(0, 0, 0, 8)
        })

        val podpis = TextView(this).apply {
            textSize = 12f
            setPadding(0, 0, 0, 16)
        }
        // Called once at build time and again after a successful change, so the warning about the
        // factory PIN 0000 disappears once pinDomyslny turns false.
        fun odswiezPodpis() {
            if (config.pinDomyslny) {
                podpis.text = "Ekran ma PIN fabryczny 0000. Zmień go, zanim ekran trafi do pracy."
                podpis.setTextColor(0xFFFBBF24.toInt())
            } else {
                podpis.text = "PIN serwisowy jest ustawiony. Może go też zmienić serwer sterujący."
                podpis.setTextColor(0xFF9CA3AF.toInt())
            }
        }
        odswiezPodpis()
        layout.addView(podpis)

        // Each call appends a label, a numeric password field and a spacer, so the three fields
        // appear in call order.
        fun polePinu(etykieta: String): EditText {
            layout.addView(TextView(this).apply { text = etykieta; textSize = 12f; setTextColor(0xFF9CA3AF.toInt()) })
            val pole = EditText(this).apply {
                textSize = 16f
                setTextColor(0xFFFFFFFF.toInt())
                setBackgroundColor(0xFF374151.toInt())
                setPadding(24, 16, 24, 16)
                inputType = android.text.InputType.TYPE_CLASS_NUMBER or
                    android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD
                setSingleLine(true)
            }
            layout.addView(pole)
            layout.addView(TextView(this).apply { setPadding(0, 12, 0, 0) })
            return pole
        }

        val obecny = polePinu("Obecny PIN")
        val nowy = polePinu("Nowy PIN (4 do 8 cyfr)")
        val powtorz = polePinu("Powtórz nowy PIN")

        val statusPinu = TextView(this).apply { textSize = 12f; setTextColor(0xFF9CA3AF.toInt()) }
        layout.addView(statusPinu)

        fun odmowa(zdanie: String) {
            statusPinu.text = zdanie
            statusPinu.setTextColor(0xFFEF4444.toInt())
        }

        layout.addView(Button(this).apply {
            text = "Zmień PIN"
            textSize = 14f
            setBackgroundColor(0xFF4B5563.toInt())
            setTextColor(0xFFFFFFFF.toInt())
            setPadding(0, 16, 0, 16)
            setOnClickListener {
                // The current PIN is checked first with the current time, which lets the lockout
                // count failed attempts and report when it ends. A locked or wrong result stops
                // before the new PIN is examined.
                when (val wynik = config.sprawdzPin(obecny.text.toString(), System.currentTimeMillis())) {
                    is BlokadaPinu.Wynik.Zablokowany -> {
                        odmowa("Za dużo błędnych prób PIN-u. Spróbuj ponownie o " +
                            "${BlokadaPinu.godzina(wynik.doMs)}.")
                        return@setOnClickListener
                    }
                    is BlokadaPinu.Wynik.Zly -> {
                        odmowa("Obecny PIN jest nieprawidłowy. Zostało prób: ${wynik.zostalo}")
                        return@setOnClickListener
                    }
                    is BlokadaPinu.Wynik.Ok -> {}
                }
                // The new PIN is compared with its repeat only after the current PIN passes. A
                // mismatch leaves all fields filled in.
                if (nowy.text.toString() != powtorz.text.toString()) {
                    odmowa("Nowy PIN i powtórzenie się różnią.")
                    return@setOnClickListener
                }
                // ustawPin zwraca opis błędu, gdy nowego PIN-u nie da się zapisać
                config.ustawPin(nowy.text.toString())?.let { odmowa(it); return@setOnClickListener }

                // Fields are cleared only on success, so after any refusal the user can correct
                // the entries in place.
                obecny.setText(""); nowy.setText(""); powtorz.setText("")
                statusPinu.text = "PIN zmieniony."
                statusPinu.setTextColor(0xFF10B981.toInt())
                odswiezPodpis()
            }
        })
    }

    /**
     * Sekcja Serwis: sterowanie oknem ADB i reset fabryczny z potwierdzeniem.
     */
    @android.annotation.SuppressLint("SetTextI18n")
    private fun dodajSerwis(layout: LinearLayout) {
        // Each service button is appended to the column with a 12-pixel spacer after it. The click
        // hands over the button itself, so an action can change its own label.
        fun przycisk(napis: String, kolor: Int, akcja: (Button) -> Unit): Button =
            Button(this).apply {
                text = napis
                textSize = 14f
                setBackgroundColor(kolor)
                setTextColor(0xFFFFFFFF.toInt())
                setPadding(0, 16, 0, 16)
                setOnClickListener { akcja(this) }
            }.also {
                layout.addView(it)
                layout.addView(TextView(this).apply { setPadding(0, 12, 0, 0) })
            }

        layout.addView(TextView(this).apply { setPadding(0, 48, 0, 0) })
        layout.addView(TextView(this).apply {
            text = "Serwis"
            textSize = 18f
            setTextColor(0xFFFFFFFF.toInt())
            setPadding(0, 0, 0, 8)
        })

        val stanAdb = TextView(this).apply {
            textSize = 12f
            setTextColor(0xFF9CA3AF.toInt())
            setPadding(0, 0, 0, 16)
        }
        // With no argument it reads the current ADB state. The buttons pass in the object returned
        // by ustawOkno, so the label shows the state after the change. The do value is multiplied
        // by 1000, so it is read as seconds and shown as local HH:mm.
        fun odswiezStan(o: JSONObject = DostepAdb.stan(this@SetupActivity, config)) {
            val opis = when (o.optString("stan")) {
                "otwarte" -> if (o.has("do")) {
                    val doKiedy = SimpleDateFormat("HH:mm", Locale.getDefault())
                        .format(Date(o.getLong("do") * 1000))
                    "ADB otwarte do $doKiedy."
                } else "ADB otwarte."
                "zamkniete" -> "ADB zamknięte."
                "nie_device_owner" ->
                    "ADB otwarte: ekran nie jest w trybie właściciela urządzenia."
                "bez_uprawnien" ->
                    "ADB otwarte: aplikacja nie ma uprawnienia, żeby nim sterować."
                else -> "Stan ADB nieznany."
            }
            // The error is appended only when an error key exists and success is present and
            // false. An absent success counts as true, so an error key alone is not shown.
            stanAdb.text = if (o.has("error") && !o.optBoolean("success", true)) {
                "$opis Nie udało się: ${o.optString("error")}"
            } else {
                opis
            }
        }
        odswiezStan()
        layout.addView(stanAdb)

        // The three buttons pass window values 15, 0 and -1 to DostepAdb.ustawOkno, matching their
        // labels: open for 15 minutes, close, and restore the default.
        przycisk("Otwórz ADB na 15 minut", 0xFF4B5563.toInt()) {
            odswiezStan(DostepAdb.ustawOkno(this, config, 15))
        }
        przycisk("Zamknij ADB", 0xFF4B5563.toInt()) {
            odswiezStan(DostepAdb.ustawOkno(this, config, 0))
        }
        przycisk("Przywróć domyślne: ADB otwarte", 0xFF4B5563.toInt()) {
            odswiezStan(DostepAdb.ustawOkno(this, config, DostepAdb.PRZYWROC_DOMYSLNE))
        }

        // Reset wymaga drugiego dotknięcia w ciągu 5 sekund.
        var potwierdzenieDo = 0L
        // potwierdzenieDo starts at 0, so the first tap only arms a five-second confirmation
        // window. Only a second tap inside that window calls resetFabryczny.
        przycisk("Reset fabryczny", 0xFFB91C1C.toInt()) { b ->
            val teraz = System.currentTimeMillis()
            // A non-null return is the failure text. The label is reset, but the window is kept,
            // so another tap before it expires tries again.
            if (teraz <= potwierdzenieDo) {
                QueueDeviceAdminReceiver.resetFabryczny(this)?.let {
                    b.text = "Reset fabryczny"
                    stanAdb.text = "Reset nie przeszedł: $it"
                }
                return@przycisk
            }
            // For example, a tap at t=1000 arms the window until 6000. A tap at 5000 resets the
            // device, while a tap at 7000 only arms a new window.
            potwierdzenieDo = teraz + 5_000
            b.text = "Na pewno? Ekran wróci do stanu z pudełka. Dotknij ponownie"
            // The check runs 100 ms after the window ends. If a later tap has already pushed
            // potwierdzenieDo forward, the confirmation label stays.
            b.postDelayed({
                if (System.currentTimeMillis() > potwierdzenieDo) {
                    b.text = "Reset fabryczny"
                }
            }, 5_100L)
        }
    }

    /**
     * Returns the first non-loopback IPv4 address in the order the interfaces and their addresses
     * are listed. On no match, or any exception while listing, it returns an empty string, and
     * that is still sent as ip_address.
     */
    private fun getLocalIp(): String {
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val iface = interfaces.nextElement()
                val addresses = iface.inetAddresses
                while (addresses.hasMoreElements()) {
                    val addr = addresses.nextElement()
                    if (!addr.isLoopbackAddress && addr is Inet4Address) {
                        return addr.hostAddress ?: ""
                    }
                }
            }
        } catch (_: Exception) {}
        return ""
    }

    /**
     * Otwiera połączenie POST z treścią JSON i włączonym podążaniem
     * za przekierowaniami.
     */
    private fun polaczZPrzekierowaniem(adres: String): HttpURLConnection {
        // openConnection does not connect yet, so the method, headers and timeout can all be set
        // before the caller writes the body.
        val conn = URL(adres).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json")
        conn.doOutput = true
        conn.connectTimeout = 5000
        // HttpURLConnection follows redirects only within one protocol. A move from http to https
        // therefore comes back as a 3xx code, which zdanieOdmowy turns into a hint.
        conn.instanceFollowRedirects = true
        return conn
    }

    companion object {
        // Host złożony z samych cyfr i kropek traktujemy jak surowe IPv4.
        private val WYGLADA_NA_IPV4 = Regex("[0-9.]+")

        /**
         * Zamienia wpis pracownika na adres do rejestracji. Bez podanego
         * protokołu surowe IP dostaje http, a reszta https. Null, gdy wpis
         * nie wygląda na adres.
         */
        fun adresDoRejestracji(wpis: String): String? {
            val t = wpis.trim()
            val schemat = when {
                "://" in t -> "http"
                // The regex allows only digits and dots, so any host made only of those counts as
                // IPv4, even if it is not a valid address.
                t.substringBefore('/').substringBefore(':').matches(WYGLADA_NA_IPV4) -> "http"
                else -> "https"
            }
            // When the text already contains "://", the value passed as the scheme is http.
            // Returns null when normalizujAdres rejects the text.
            return SerwerLokalny.normalizujAdres(t, schemat)
        }

        /**
         * Komunikat dla kodu HTTP, którym serwer odrzucił rejestrację.
         */
        fun zdanieOdmowy(kod: Int): String = when (kod) {
            // 402 gets the licence-limit message. Any code from 300 to 399, for example 301, gets
            // the suggestion to try https. Every other code, for example 500, gives "Błąd serwera:
            // 500".
            402 ->
                "Serwer odmówił: limit urządzeń w licencji jest wyczerpany. " +
                    "Zwolnij miejsce w panelu albo rozszerz licencję."
            in 300..399 ->
                "Adres przekierowuje ($kod). Spróbuj z https:// zamiast http://"
            else -> "Błąd serwera: $kod"
        }
    }
}
