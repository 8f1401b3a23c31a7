/*
 * Covers three helpers that need no server: the content guard's screen state and repair steps,
 * driven by explicit millisecond timestamps passed to tik; parsing of a ticket template from JSON,
 * with the print-geometry arithmetic; and the text built from Wi-Fi capabilities, signal and link
 * data. Each test creates its own objects or calls companion functions, so the tests share no
 * state.
 */
package pl.talralio.queue

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.talralio.queue.net.SiecWifi
import pl.talralio.queue.service.hardware.GeometriaWydruku
import pl.talralio.queue.service.hardware.TemplateOp
import pl.talralio.queue.service.hardware.TemplateRenderer
import pl.talralio.queue.service.hardware.TextAlign
import pl.talralio.queue.service.hardware.TextSize
import pl.talralio.queue.tresc.Naprawa
import pl.talralio.queue.tresc.StanEkranu
import pl.talralio.queue.tresc.StrazTresci

@RunWith(RobolectricTestRunner::class)
class TrescIWydrukTest {

    @Test fun guardClimbsRepairLadderOnSilence() {
        val s = StrazTresci(czyKiosk = true)
        // Before any narysowano call, the guard is expected to report BEZ_KONTRAKTU.
        assertEquals(StanEkranu.BEZ_KONTRAKTU, s.tik(0).stan)
        s.narysowano(zajecia = true, teraz = 0)
        // A tick exactly PROG_CISZY_MS after the last draw still counts as content; the next line
        // shows silence begins one millisecond past the threshold.
        assertEquals(StanEkranu.TRESC, s.tik(StrazTresci.PROG_CISZY_MS).stan)
        val t = StrazTresci.PROG_CISZY_MS + 1
        assertEquals(Naprawa.PRZELADUJ, s.tik(t).naprawa)
        // One millisecond after the reload, nothing is expected, so the reload is not repeated on
        // every tick.
        assertEquals(Naprawa.ZADNA, s.tik(t + 1).naprawa)
        // A WebView rebuild is expected only once more than ODSTEP_DO_ODBUDOWY_MS has passed since
        // the reload tick t.
        assertEquals(Naprawa.ODBUDUJ_WEBVIEW, s.tik(t + StrazTresci.ODSTEP_DO_ODBUDOWY_MS + 1).naprawa)
        // classes running on a kiosk: no process restart
        assertEquals(Naprawa.ZADNA, s.tik(t + StrazTresci.ODSTEP_DO_ODBUDOWY_MS + StrazTresci.ODSTEP_DO_RESTARTU_MS + 2).naprawa)
        s.siec(false)
        s.narysowano(zajecia = false, teraz = 0)
        // With the network reported down and a draw flagged zajecia = false at 0, the same silence
        // at t is expected to trigger no repair.
        assertEquals(Naprawa.ZADNA, s.tik(t).naprawa)
        s.ekranSerwisowy(true)
        // The service-screen flag is expected to override the state at the same tick.
        assertEquals(StanEkranu.SERWISOWY, s.tik(t).stan)
    }

    @Test fun templateAndPaperGeometry() {
        // The array has five elements; the bare number 5 and the unknown type "zly" are expected
        // to be skipped, leaving three ops in order.
        val ops = TemplateRenderer.fromJson(JSONArray("""[{"type":"text","content":"A1","size":"xl","align":"right"},5,{"type":"zly"},{"type":"spacer","lines":2},{"type":"image","content":"/media/a.png"}]"""))
        assertEquals(TemplateOp.Text("A1", TextSize.XL, TextAlign.RIGHT, false), ops[0])
        assertEquals(TemplateOp.Spacer(2), ops[1])
        // An image without width or align is expected to default to 80 and CENTER.
        assertEquals(TemplateOp.Image("/media/a.png", 80, TextAlign.CENTER), ops[2])
        assertEquals(3, ops.size)
        assertNull(GeometriaWydruku.punktyDrukowalne(70))
        assertEquals(72f, GeometriaWydruku.rozmiarWoyou(TextSize.XL, 80))
        // 400×100 fitted to a width of 200 keeps the 4:1 ratio, giving 200×50, which is within the
        // limit of 80.
        assertEquals(200 to 50, GeometriaWydruku.wymiaryLogo(400, 100, 200, 80))
        // 200×100 would grow to 384×192, but the height limit of 80 keeps the 2:1 ratio at 160×80.
        assertEquals(160 to 80, GeometriaWydruku.wymiaryLogo(200, 100, 384, 80))
        // Centring 200 dots on 384 gives (384 − 200) / 2 = 92.
        assertEquals(92, GeometriaWydruku.przesuniecie(200, 384, TextAlign.CENTER))
    }

    @Test fun wifiSecurityAndSignal() {
        assertEquals(SiecWifi.Zabezpieczenie.WPA, SiecWifi.zabezpieczenie("[WPA2-PSK-CCMP][RSN-PSK+SAE-CCMP]"))
        assertEquals(SiecWifi.Zabezpieczenie.FIRMOWA, SiecWifi.zabezpieczenie("[WPA2-EAP]"))
        assertEquals(SiecWifi.Zabezpieczenie.OTWARTA, SiecWifi.zabezpieczenie("[ESS]"))
        assertEquals("słaba (-70 dBm)", SiecWifi.opisSygnalu(-70))
        assertEquals("nieznana", SiecWifi.opisSygnalu(5))
        // With nulls and a blank string, only the link type line is expected, plus "brak" for the
        // IP line.
        assertEquals(listOf("Łącze: kabel", "Adres IP: brak"), SiecWifi.opisLacza("ethernet", null, " ", null))
    }
}
