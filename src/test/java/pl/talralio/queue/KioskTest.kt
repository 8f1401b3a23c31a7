/*
 * Starts the kiosk activity with a saved registration against SerwerKolejki. It checks server
 * commands, the edge-tap service gesture, and ticket printing through the JavaScript bridge. Each
 * test saves the registration before starting and tears down the service and the server
 * afterwards.
 */
package pl.talralio.queue

import android.view.MotionEvent
import android.webkit.WebView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import pl.talralio.queue.config.AppConfig
import pl.talralio.queue.service.HardwareService
import pl.talralio.queue.stubs.SerwerKolejki
import pl.talralio.queue.ui.KioskActivity
import pl.talralio.queue.ui.OnboardingActivity

/** The kiosk started as the launcher starts it, against the local-server stand-in. */
@RunWith(RobolectricTestRunner::class)
class KioskTest {
    /**
     * Temporary folder that the test server serves media from; the printing test writes its logo
     * into it.
     */
    private val media = java.nio.file.Files.createTempDirectory("media").toFile()
    private val serwer = SerwerKolejki(nazwa = "Przychodnia Test", media = media)
    private lateinit var ekran: org.robolectric.android.controller.ActivityController<KioskActivity>
    private lateinit var kiosk: KioskActivity
    private lateinit var web: WebView

    @Before fun start() {
        serwer.start()
        // Saves a registration for device 1 and sets the hub URL to the server itself, so the
        // service starts pinned.
        zarejestruj(serwer.adres)
    }

    @After fun stop() {
        // The service controller is not kept, so onDestroy is called directly to stop the socket
        // and the jobs before the server stops.
        HardwareService.instance?.onDestroy()
        serwer.stop()
    }

    /**
     * Sets up the kiosk first and then, unless told otherwise, the service; the gesture test runs
     * without the service.
     */
    private fun uruchom(zUsluga: Boolean = true) {
        ekran = Robolectric.buildActivity(KioskActivity::class.java).setup()
        kiosk = ekran.get()
        if (zUsluga) Robolectric.buildService(HardwareService::class.java).create()
        web = kiosk.window.decorView.rootView.let { szukajWeb(it) }
    }

    /**
     * A leaf that is not a WebView throws in the cast, and runCatching turns that into null so
     * firstNotNullOf moves on. firstNotNullOf throws if no child holds a WebView.
     */
    private fun szukajWeb(v: android.view.View): WebView =
        if (v is WebView) v else (v as android.view.ViewGroup).let { g -> (0 until g.childCount).firstNotNullOf { runCatching { szukajWeb(g.getChildAt(it)) }.getOrNull() } }

    @Test fun kioskLoadsDisplayAndObeysServerCommands() {
        uruchom()
        // no remembered target: the kiosk waits for the server to say what to show
        assertTrue(czekaj { 1 in serwer.polaczone() && HardwareService.instance?.onSetUrl != null })
        serwer.wyslij(1, JSONObject().put("type", "set_url").put("url", "${serwer.adres}/display/7"))
        assertTrue(czekaj { shadowOf(web).lastLoadedUrl == "${serwer.adres}/display/7" })
        // The shown address must also be stored as the remembered target.
        assertEquals("${serwer.adres}/display/7", AppConfig(app).zapamietanyCel)

        // A status report proves the socket is live before screen_power is sent.
        assertTrue(czekaj { serwer.odebrane.any { it.second.optString("type") == "status" } })
        serwer.wyslij(1, JSONObject().put("type", "screen_power").put("off", true))
        assertTrue(czekaj { HardwareService.instance!!.ekranWygaszony })

        // Release must open onboarding and clear the pinned flag.
        serwer.wyslij(1, JSONObject().put("type", "zwolnione"))
        assertTrue(czekaj { shadowOf(app).nextStartedActivity?.component?.className == OnboardingActivity::class.java.name })
        assertFalse(AppConfig(app).przypiety)
        // the service outlives the finished kiosk and must not keep its callbacks
        ekran.destroy()
        // After the kiosk is destroyed, the surviving service must have its onSetUrl cleared.
        assertEquals(null, HardwareService.instance!!.onSetUrl)
    }

    @Test fun fourEdgeTapsOpenPinDialogAndWrongOrderDoesNot() {
        uruchom(zUsluga = false)
        // Taps land 5 px from an edge at mid-width or mid-height. That puts them inside the
        // gesture zones: less than 20 % of the size from the edge, and between 20 % and 80 % along
        // it.
        val w = kiosk.resources.displayMetrics.widthPixels.toFloat()
        val h = kiosk.resources.displayMetrics.heightPixels.toFloat()
        fun tapnij(x: Float, y: Float) =
            web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        // Order 12, 9, 3, 6: the third tap is neither the expected 6 nor a 12, so the step count
        // drops to 0, and the fourth tap leaves it at 0. No dialog appears.
        tapnij(w / 2, 5f); tapnij(5f, h / 2); tapnij(w - 5, h / 2); tapnij(w / 2, h - 5)
        assertTrue(ShadowDialog.getLatestDialog() == null)
        // Order 12, 9, 6, 3 completes the gesture and shows the PIN dialog.
        tapnij(w / 2, 5f); tapnij(5f, h / 2); tapnij(w / 2, h - 5); tapnij(w - 5, h / 2)
        assertTrue(ShadowDialog.getLatestDialog()?.isShowing == true)
    }

    @Test fun bridgePrintsTicketAndCallsPageBack() {
        // The printer recorder is bound before the kiosk starts.
        val drukarka = zainstalujDrukarke()
        uruchom()
        val most = shadowOf(web).getJavascriptInterface("AndroidBridge")!!
        val logo = "0123456789abcdef0123456789abcdef.png"
        // Writes a 200x100 PNG under the media folder; the template asks for it at 80 px high.
        java.io.File(media, logo).outputStream().use { android.graphics.Bitmap.createBitmap(200, 100, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        val szablon = """[{"type":"image","content":"/media/$logo","height_px":80},{"type":"text","content":"A12","size":"XL","align":"center","bold":true},{"type":"qr","content":"Q-A12"},{"type":"divider"},{"type":"cut"}]"""
        val bilet = JSONObject().put("ticket_number", "A12").put("queue_name", "Rejestracja")
            .put("template_rendered", szablon).put("paper_width_mm", 58)
        // The bridge methods are called through reflection. The test waits until the printer
        // reports ok.
        assertTrue(czekaj { most.javaClass.getMethod("getPrinterStatus").invoke(most) == "ok" })
        val drukuj = { most.javaClass.getMethod("printTicket", String::class.java, String::class.java).invoke(most, bilet.toString(), "cb1") }
        drukuj() // the first ticket asks for the logo, which is fetched in the background
        // The first ticket finishes with one cut; the test then waits until the logo is cached.
        assertTrue(czekaj { drukarka.ciecia == 1 })
        assertTrue(czekaj { pl.talralio.queue.service.hardware.LogoPlacowki.dla(app).plik("/media/$logo") != null })
        // Clears the recorder, so the second ticket is checked on its own.
        drukarka.linie.clear(); drukarka.kody.clear(); drukarka.obrazy.clear(); drukarka.ciecia = 0
        drukuj()
        assertTrue(czekaj { drukarka.ciecia == 1 })
        // The page callback for cb1 must be evaluated with true, and the script must end with ");
        // }".
        assertTrue(czekaj { shadowOf(web).lastEvaluatedJavascript?.contains("AndroidCallback['cb1'](true") == true })
        assertTrue(shadowOf(web).lastEvaluatedJavascript.trim().endsWith("); }"))
        // The number prints once, bold and with alignment 1 for centre; the QR code holds Q-A12,
        // and there is exactly one cut.
        val numer = drukarka.linie.single { it.tekst == "A12" }
        assertEquals(1, numer.wyrownanie)
        assertTrue(numer.pogrubienie)
        assertEquals("Q-A12", drukarka.kody.single().tresc)
        assertEquals(1, drukarka.ciecia)
        // logo 160x80 scaled for the 58 mm field, then the 384-dot separator
        assertEquals(listOf(384 to 80, 384 to 23), drukarka.obrazy)
    }
}
