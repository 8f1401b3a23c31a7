/*
 * Holds the colour constants and pure text helpers of the onboarding screen. They build the device
 * caption, decide whether an IP counts as network-assigned, render the no-network checklist and
 * format a displayed code, and they share no state.
 */
package pl.talralio.queue.ui

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import kotlin.concurrent.thread
import pl.talralio.queue.config.AppConfig
import pl.talralio.queue.config.NumerFabryczny
import pl.talralio.queue.net.CheckinResult
import pl.talralio.queue.net.OnboardingClient
import pl.talralio.queue.net.SerwerLokalny
import pl.talralio.queue.service.HardwareService

/**
 * Stałe kolory UI oraz czyste helpery tekstowe ekranu onboardingu.
 */

private const val TLO = 0xFF0C1220.toInt()
private const val AKCENT = 0xFF4D86FF.toInt()
private const val ZIELONY = 0xFF22C55E.toInt()
private const val BURSZTYN = 0xFFF59E0B.toInt()
private const val CZERWONY = 0xFFEF4444.toInt()
private const val TEKST_MIEKKI = 0xFFC6D0E2.toInt()
private const val TEKST_CICHY = 0xFF7D8AA5.toInt()

/**
 * Podpis urządzenia: numer, numer seryjny (albo ID aplikacji, gdy numeru seryjnego brak)
 * i adres IP. Puste elementy znikają z podpisu.
 */
fun podpisUrzadzenia(
    numer: String,
    seryjny: String,
    idAplikacji: String,
    ip: String,
): String = listOfNotNull(
    numer.ifBlank { null },
    when {
        seryjny.isNotBlank() -> "SN $seryjny"
        idAplikacji.isNotBlank() -> "ID $idAplikacji"
        else -> null
    },
    ip.takeIf(String::isNotBlank)?.let { "IP $it" },
).joinToString("  ·  ")

/** Adres link-local (169.254.x.x) oznacza, że urządzenie nie dostało adresu z sieci. */
fun maAdresSieci(ip: String): Boolean =
    ip.isNotBlank() && !ip.startsWith("169.254.")

/**
 * Lista kontrolna przy braku sieci. Znany adres MAC trafia wprost do wskazówki,
 * zamiast ogólnego "sprawdź MAC".
 */
fun wskazowkiBrakuSieci(mac: String): String = listOf(
    "kabel sieciowy wpięty, dioda przy gnieździe świeci",
    "port przełącznika w VLAN-ie dla ekranów: odblokuj VLAN albo przepnij do właściwego portu",
    "serwer DHCP w tej sieci przydziela adresy i ma wolną pulę",
    mac.takeIf(String::isNotBlank)
        ?.let { "filtr adresów MAC albo rezerwacja DHCP: dopisz MAC $it" }
        ?: "filtr adresów MAC na przełączniku albo w routerze",
    "uwierzytelnianie portu (802.1X) wyłączone dla tego gniazda",
    "port PoE i zasilacz: przy PoE spróbuj innego portu",
).joinToString("\n") { "•  $it" }

/**
 * Sześciocyfrowy kod pokazywany jako dwie trójki cyfr; pusty kod jako "--- ---",
 * każdy inny bez zmian.
 */
fun kodDoPokazania(kod: String): String {
    // Trimming first means " 123456 " still becomes "123 456", and a whitespace-only code shows as
    // the placeholder.
    val k = kod.trim()
    return when {
        k.isEmpty() -> "--- ---"
        // Any length other than six, or a non-digit as in "12a456", falls through and is shown
        // trimmed but unsplit.
        k.length == 6 && k.all(Char::isDigit) -> "${k.substring(0, 3)} ${k.substring(3)}"
        else -> k
    }
}

/**
 * Parowanie przez hub: pętla [PetlaSprawdzania] melduje urządzenie w hubie
 * ([AppConfig.rendezvousUrl]) i pokazuje kod parowania, aż hub przypisze serwer;
 * wtedy rejestracja na nim i przejście do kiosku.
 */
class OnboardingActivity : AppCompatActivity() {

    private val petla = PetlaSprawdzania()
    private lateinit var config: AppConfig
    private lateinit var kod: TextView
    private lateinit var stan: TextView
    private lateinit var wskazowki: TextView
    private lateinit var podpis: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        config = AppConfig(this)
        fun tekst(rozmiar: Float, kolor: Int) = TextView(this).apply {
            textSize = rozmiar
            setTextColor(kolor)
            gravity = Gravity.CENTER
            setPadding(0, 16, 0, 16)
        }
        kod = tekst(56f, AKCENT)
        stan = tekst(18f, TEKST_MIEKKI)
        wskazowki = tekst(14f, BURSZTYN).apply { gravity = Gravity.START }
        podpis = tekst(12f, TEKST_CICHY)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(TLO)
            setPadding(48, 48, 48, 48)
            addView(ZnakMarki(this@OnboardingActivity), LinearLayout.LayoutParams(112, 112).apply { gravity = Gravity.CENTER })
            addView(tekst(16f, TEKST_MIEKKI).apply { text = ZnakMarki.podpis() })
            addView(kod)
            addView(stan)
            addView(wskazowki)
            addView(podpis)
            addView(Button(this@OnboardingActivity).apply {
                text = "Rejestracja lokalna"
                setOnClickListener { startActivity(Intent(this@OnboardingActivity, SetupActivity::class.java)) }
            })
        })
        pokaz("--- ---", "Łączenie z systemem…", ZIELONY)
    }

    override fun onResume() {
        super.onResume()
        val moje = petla.zacznij() ?: return
        thread(isDaemon = true, name = "onboarding") { sprawdzaj(moje) }
    }

    override fun onPause() {
        petla.zatrzymaj()
        super.onPause()
    }

    private fun sprawdzaj(moje: Int) {
        val klient = OnboardingClient(this, config)
        while (petla.zyje(moje)) {
            val ip = SerwerLokalny.adresEkranu().orEmpty()
            runOnUiThread {
                podpis.text = podpisUrzadzenia(NumerFabryczny.odczytaj(this), NumerFabryczny.seryjny(this), config.hardwareId, ip)
                wskazowki.text = if (maAdresSieci(ip)) "" else wskazowkiBrakuSieci(NumerFabryczny.mac(this))
            }
            if (maAdresSieci(ip)) {
                val wynik = klient.checkin()
                if (!petla.zyje(moje)) return
                when (wynik) {
                    is CheckinResult.Unclaimed ->
                        pokaz(kodDoPokazania(wynik.pairingCode), "Podaj ten kod w panelu, aby przypisać ekran", AKCENT)
                    is CheckinResult.Assigned -> {
                        pokaz("", "Przypisano — rejestracja na serwerze…", ZIELONY)
                        config.claimToken = wynik.claimToken
                        if (klient.autoRegister(wynik.deviceType, wynik.serverUrl)) {
                            HardwareService.getInstance()?.przelaczGniazdo()
                            if (petla.przejmij(moje)) runOnUiThread {
                                startActivity(Intent(this, KioskActivity::class.java)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                                finish()
                            }
                            return
                        }
                        pokaz("", "Serwer ${wynik.serverUrl} nie przyjął rejestracji — ponawiam", CZERWONY)
                    }
                    CheckinResult.Claimed -> pokaz("", "Kod przyjęty — czekam na przypisanie serwera", ZIELONY)
                    CheckinResult.Zwolnione -> pokaz("", "Ekran zwolniony — czekam na nowe przypisanie", BURSZTYN)
                    is CheckinResult.Error -> pokaz(kod.text.toString(), "Brak połączenia z systemem: ${wynik.message}", CZERWONY)
                }
            } else {
                pokaz("--- ---", "Brak adresu sieci", CZERWONY)
            }
            try { Thread.sleep(ODSTEP_MS) } catch (_: InterruptedException) { return }
        }
    }

    private fun pokaz(k: String, zdanie: String, kolor: Int) = runOnUiThread {
        kod.text = k
        stan.text = zdanie
        stan.setTextColor(kolor)
    }

    companion object {
        private const val ODSTEP_MS = 5_000L
    }
}
