/*
 * Checks the pure decision functions behind the service jobs and screens, one assertion per path.
 * It covers hub answer parsing, server address handling, pinned-target rebasing, config release,
 * the exception-screen descriptor, hub pacing, update and ADB decisions, the service gesture and
 * the PESEL checksum. Robolectric provides the application context that AppConfig needs.
 */
package pl.talralio.queue

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.talralio.queue.admin.DostepAdb
import pl.talralio.queue.config.AppConfig
import pl.talralio.queue.device.DeviceMode
import pl.talralio.queue.net.CheckinResult
import pl.talralio.queue.net.HarmonogramRendezvous
import pl.talralio.queue.net.OnboardingClient
import pl.talralio.queue.net.PolecenieHuba
import pl.talralio.queue.net.SerwerLokalny
import pl.talralio.queue.ui.EkranWyjatkow
import pl.talralio.queue.ui.GestSerwisowy
import pl.talralio.queue.ui.IdCardOcrActivity
import pl.talralio.queue.update.UpdateAction
import pl.talralio.queue.update.UpdateDecision

/** The rules the jobs rest on, each case a different path. */
@RunWith(RobolectricTestRunner::class)
class RegulyTest {

    /**
     * unclaimed carries its code, and assigned strips the trailing slash from server_url. assigned
     * without fields, an unknown state and non-JSON all give errors, and the unknown state is
     * named in its message.
     */
    @Test fun hubAnswersAreParsed() {
        assertEquals(CheckinResult.Unclaimed("123456"), OnboardingClient.parseResponse("""{"state":"unclaimed","pairing_code":"123456"}"""))
        assertEquals(CheckinResult.Assigned("http://s:8010", "t", "kiosk"),
            OnboardingClient.parseResponse("""{"state":"assigned","server_url":"http://s:8010/","claim_token":"t","device_type":"kiosk"}"""))
        assertTrue(OnboardingClient.parseResponse("""{"state":"assigned"}""") is CheckinResult.Error)
        assertEquals(CheckinResult.Error("nieznany stan: x"), OnboardingClient.parseResponse("""{"state":"x"}"""))
        assertTrue(OnboardingClient.parseResponse("nie json") is CheckinResult.Error)

        // Only typ przepnij with a zadanie id gives Przepnij, and its address loses the trailing
        // slash. Another type, a missing id or a null polecenie give Brak.
        assertEquals(PolecenieHuba.Przepnij(5, "http://b:8010"),
            OnboardingClient.parsujPolecenie("""{"polecenie":{"typ":"przepnij","zadanie":5,"server_url":"http://b:8010/"}}"""))
        assertEquals(PolecenieHuba.Brak, OnboardingClient.parsujPolecenie("""{"polecenie":{"typ":"inne","zadanie":5,"server_url":"http://b"}}"""))
        assertEquals(PolecenieHuba.Brak, OnboardingClient.parsujPolecenie("""{"polecenie":{"typ":"przepnij","server_url":"http://b"}}"""))
        assertEquals(PolecenieHuba.Brak, OnboardingClient.parsujPolecenie("""{"polecenie":null}"""))
    }

    @Test fun serverAddressesAndBrand() {
        assertEquals("http://192.168.1.10", SerwerLokalny.normalizujAdres(" 192.168.1.10 "))
        assertEquals("https://a.pl:8443", SerwerLokalny.normalizujAdres("https://a.pl:8443/x"))
        assertNull(SerwerLokalny.normalizujAdres("ftp://a.pl"))
        assertNull(SerwerLokalny.normalizujAdres("a b"))
        // The brand needs kod as well as nazwa.
        assertEquals("Przychodnia", SerwerLokalny.parsujMarke("""{"kod":"k","nazwa":"Przychodnia"}"""))
        assertNull(SerwerLokalny.parsujMarke("""{"nazwa":"Przychodnia"}"""))
        assertTrue(SerwerLokalny.parsujPro("""{"pro":true}"""))
        assertEquals("192.168.1.", SerwerLokalny.prefiksSieci("192.168.1.20"))
        assertEquals("", SerwerLokalny.prefiksSieci("8.8.8.8"))
        assertEquals("", SerwerLokalny.prefiksSieci("nie adres"))
    }

    @Test fun pinnedTargetIsRebasedOnOwnServer() {
        val own = "http://10.0.0.5:8010"
        // A target on the own host at port 8010 moves to port 4200, keeping its path and query. A
        // relative path gets the own host on 4200. Other hosts are unchanged, and a blank target
        // gives null.
        assertEquals("http://10.0.0.5:4200/display/3?x=1", AppConfig.celPrzypietego("http://10.0.0.5:8010/display/3?x=1", own))
        assertEquals("http://10.0.0.5:4200/ekrany/start", AppConfig.celPrzypietego("/ekrany/start", own))
        assertEquals("https://youtube.example/v", AppConfig.celPrzypietego("https://youtube.example/v", own))
        assertEquals("http://inny:4200/display/3", AppConfig.celPrzypietego("http://inny:4200/display/3", own))
        assertNull(AppConfig.celPrzypietego(" ", own))
        // adresApi maps port 4200 back to 8010 and drops the trailing slash.
        assertEquals("http://10.0.0.5:8010", AppConfig.adresApi("http://10.0.0.5:4200/"))
    }

    @Test fun assignmentKeysAreForgottenOnRelease() {
        val c = AppConfig(app)
        c.zapiszRejestracje("http://s:8010", 4, "111222", "kiosk")
        c.zapamietajNazweSystemu("Marka")
        // Writing 900 reads back as 600.
        c.zwlokaAwariiS = 900
        assertEquals(600, c.zwlokaAwariiS)
        assertEquals("Marka", c.nazwaSystemuDlaEkranu)
        // After release the device is never both pinned and addressed, and the stored name is
        // empty.
        c.zapomnijPrzypisanie()
        assertFalse(c.przypiety && c.serverUrl.isNotEmpty())
        assertEquals("", c.nazwaSystemu)
    }

    @Test fun exceptionScreenDescriptorAndMarkers() {
        // The moment with an empty kod is dropped. start gets the address /ekrany/start and a 7 s
        // delay.
        val opis = EkranWyjatkow.parsujOpis("""{"wersja":"2","momenty":[{"kod":"start","wlaczony":true,"zwloka_s":7},{"kod":"","wlaczony":true}]}""")!!
        assertEquals(setOf("start"), opis.momenty.keys)
        assertEquals("/ekrany/start", opis.momenty["start"]!!.adres)
        assertEquals(7, opis.momenty["start"]!!.zwlokaS)
        // A descriptor with no wersja and no moments gives null.
        assertNull(EkranWyjatkow.parsujOpis("""{"momenty":[]}"""))
        assertEquals(30, EkranWyjatkow.zwlokaBrakuSerwera(opis, 30))
        // Values are HTML-escaped, {{wstawka}} takes raw HTML, and an unknown marker becomes
        // empty.
        assertEquals("<b>A&amp;B</b> <i>x</i> ",
            EkranWyjatkow.wstawZnaczniki("<b>{{kod}}</b> {{wstawka}} {{nic}}", mapOf("kod" to "A&B"), "<i>x</i>"))
        // The same version with a different URL needs a download; a trailing slash alone does not.
        assertTrue(EkranWyjatkow.trzebaPobrac("1", "http://a/", "1", "http://b"))
        assertFalse(EkranWyjatkow.trzebaPobrac("1", "http://a/", "1", "http://a"))
        // The pro flag replaces the fill colour of the built-in logo.
        assertEquals("<svg fill=\"#EC4899\"/>", EkranWyjatkow.svgLogaWbudowanego("<svg fill=\"#4D86FF\"/>", pro = true))
    }

    @Test fun scheduleUpdateAndAdbDecisions() {
        // Arguments are the current time, the last question time, the failure count and the
        // interval. It asks at 5 when the last time is 0, even with a 1000 ms interval. At 400 ms
        // after the last question with a 1000 ms interval, it waits. With 12 failures it asks
        // ODSTEP_ZERWANY_MS after the last question, even when the interval is Long.MAX_VALUE. It
        // does not ask at a time earlier than the last question, even with a 1 ms interval.
        assertTrue(HarmonogramRendezvous.czyPytac(5, 0, 0, 1000))
        assertFalse(HarmonogramRendezvous.czyPytac(500, 100, 0, 1000))
        assertTrue(HarmonogramRendezvous.czyPytac(100 + HarmonogramRendezvous.ODSTEP_ZERWANY_MS, 100, 12, Long.MAX_VALUE))
        assertFalse(HarmonogramRendezvous.czyPytac(50, 100, 0, 1))
        // 12 failures and a random draw of 0.75 give a 990 000 ms interval.
        assertEquals(990_000L, HarmonogramRendezvous.odstepZRozrzutem(12, 0.75))

        assertEquals(UpdateAction.SILENT, UpdateDecision.evaluate("1.5.67", "1.5.68", DeviceMode.MANAGED))
        assertEquals(UpdateAction.NONE, UpdateDecision.evaluate("1.5.67", "1.5.68", DeviceMode.LIGHT))
        assertEquals(UpdateAction.NONE, UpdateDecision.evaluate("1.5.67", "1.5.67.0", DeviceMode.MANAGED))
        assertEquals(UpdateAction.NONE, UpdateDecision.evaluate("1.5.67", "nowa", DeviceMode.MANAGED))

        // With 2 000 as the second argument and the flag true, a time before it closes access, and
        // so does a time 300 minutes later. 30 minutes later, nothing is done.
        assertEquals(DostepAdb.Akcja.ZAMKNIJ, DostepAdb.decyzja(1_000, 2_000, true))
        assertEquals(DostepAdb.Akcja.ZAMKNIJ, DostepAdb.decyzja(2_000 + 300 * 60_000L, 2_000, true))
        assertEquals(DostepAdb.Akcja.NIC, DostepAdb.decyzja(2_000 + 30 * 60_000L, 2_000, true))
    }

    @Test fun serviceGestureNeedsOrderAndPace() {
        val g = GestSerwisowy()
        fun tap(x: Float, y: Float, t: Long) = g.dotkniecie(x, y, 1000, 1000, t)
        // On a 1000x1000 screen, each tap is 10 px from an edge at mid-side. Order 12, 9, 6, 3
        // within the pace limit gives PIN.
        tap(500f, 10f, 0); tap(10f, 500f, 100); tap(500f, 990f, 200)
        assertEquals(GestSerwisowy.Wynik.PIN, tap(990f, 500f, 300))
        tap(500f, 10f, 0); tap(10f, 500f, 100)
        // A centre tap is outside every zone and resets the count to 0, so the following 6 and 3
        // cannot finish the gesture. The assertion checks the last tap.
        assertEquals(GestSerwisowy.Wynik.NIC, tap(500f, 500f, 200).also { tap(500f, 990f, 300) }.let { tap(990f, 500f, 400) })
        tap(500f, 10f, 0); tap(10f, 500f, 100); tap(500f, 990f, 200)
        // The last tap comes more than PRZERWA_MS after the previous one, which resets the count.
        // A lone 3 does not start a gesture, so the result is NIC.
        assertEquals(GestSerwisowy.Wynik.NIC, tap(990f, 500f, 200 + GestSerwisowy.PRZERWA_MS + 1))
    }

    @Test fun peselChecksum() {
        assertTrue(IdCardOcrActivity.poprawnyPesel("44051401359"))
        assertFalse(IdCardOcrActivity.poprawnyPesel("44051401358"))
        // A run of twelve digits holds no standalone eleven, because the pattern rejects digits
        // adjacent to the match.
        assertNull(IdCardOcrActivity.znajdzPesel("nr 440514013590"))
    }
}
