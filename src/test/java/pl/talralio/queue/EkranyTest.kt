/*
 * Runs the onboarding, ID-card OCR and consultation screens under Robolectric, idling the main
 * looper with czekaj until each expected state appears. The onboarding test uses the Hub and
 * SerwerKolejki test servers and follows a device from its pairing code to a connected kiosk.
 */
package pl.talralio.queue

import android.app.Activity
import android.content.Intent
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.talralio.queue.config.AppConfig
import pl.talralio.queue.device.SilnikOcr
import pl.talralio.queue.service.HardwareService
import pl.talralio.queue.stubs.Hub
import pl.talralio.queue.stubs.SerwerKolejki
import pl.talralio.queue.ui.ConsultationActivity
import pl.talralio.queue.ui.IdCardOcrActivity
import pl.talralio.queue.ui.KioskActivity
import pl.talralio.queue.ui.OnboardingActivity

@RunWith(RobolectricTestRunner::class)
class EkranyTest {

    @Test fun onboardingShowsHubCodeThenRegistersAndOpensKiosk() {
        val hub = Hub().start()
        val serwer = SerwerKolejki().start()
        // The finally block calls onDestroy directly, so the service's socket and worker thread do
        // not outlive the test.
        try {
            // Points the device at the test hub before any screen reads the setting.
            AppConfig(app).rendezvousUrl = hub.adres
            Robolectric.buildService(HardwareService::class.java).create() // running since a release
            val ekran = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
            // Passes once the hub holds a check-in and its pairing code appears in the screen
            // text. Spaces are removed in case the screen groups the digits.
            assertTrue(czekaj { hub.stany.isNotEmpty() && hub.stany.values.first().optString("pairing_code") in teksty(ekran).replace(" ", "") })
            assertTrue(hub.przypisz(hub.stany.values.first().getString("pairing_code"), serwer.adres, "kiosk"))
            // Assignment passes through hub polling and server registration, hence the longer 15 s
            // wait.
            assertTrue(czekaj(15_000) { shadowOf(app).nextStartedActivity?.component?.className == KioskActivity::class.java.name })
            assertEquals("kiosk", serwer.urzadzenia[1]!!.getString("device_type"))
            assertTrue(AppConfig(app).przypiety)
            // The server must finally see device 1 connected.
            assertTrue(czekaj { 1 in serwer.polaczone() })
        } finally { HardwareService.instance?.onDestroy(); hub.stop(); serwer.stop() }
    }

    @Test fun ocrReturnsValidPeselAndFailsWithoutOne() {
        // 44051401359 passes the checksum: the weighted sum is 101, so the check digit is 10 - 1 =
        // 9, which matches the last digit. 12345678901 sums to 217, so 3 is expected but the last
        // digit is 1.
        SilnikOcr.podaj("RZECZPOSPOLITA POLSKA\nPESEL 44051401359 x 12345678901")
        val dobra = Robolectric.buildActivity(IdCardOcrActivity::class.java).setup()
        // OCR runs on a background thread and the result is set from the UI thread, so the test
        // waits for finishing.
        assertTrue(czekaj { dobra.get().isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(dobra.get()).resultCode)
        assertEquals("44051401359", shadowOf(dobra.get()).resultIntent.getStringExtra("pesel"))

        // The same digits ending in 8 fail the checksum, so the activity cancels.
        SilnikOcr.podaj("PESEL 44051401358")
        val zla = Robolectric.buildActivity(IdCardOcrActivity::class.java).setup()
        assertTrue(czekaj { zla.get().isFinishing })
        assertEquals(Activity.RESULT_CANCELED, shadowOf(zla.get()).resultCode)
    }

    @Test fun consultationEndButtonClosesCall() {
        val rozmowa = Robolectric.buildActivity(ConsultationActivity::class.java,
            Intent().putExtra(ConsultationActivity.EXTRA_URL, "https://wideo.example/pokoj")).setup().get()
        // Searches the window's view tree for the button labelled Zakończ.
        val przycisk = znajdz(rozmowa.window.decorView) { it is Button && it.text == "Zakończ" } as Button
        przycisk.performClick()
        assertTrue(czekaj { rozmowa.isFinishing })
    }

    /**
     * Searches depth-first, checking the view itself before its children, and returns the first
     * match or null.
     */
    private fun znajdz(v: android.view.View, p: (android.view.View) -> Boolean): android.view.View? =
        if (p(v)) v else (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { znajdz(g.getChildAt(it), p) } }
}
