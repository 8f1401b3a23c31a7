/*
 * Checks the device's rules: storing device-owner provisioning extras, PIN lockout timing and PIN
 * format rules, the startup retry and URL-report helpers, and the on-disk media cache answering
 * HTTP range requests. The tests are independent; the media test writes into the application's
 * filesDir.
 */
package pl.talralio.queue

import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.PersistableBundle
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.talralio.queue.admin.QueueDeviceAdminReceiver
import pl.talralio.queue.config.AppConfig
import pl.talralio.queue.config.BlokadaPinu
import pl.talralio.queue.config.RegulaPinu
import pl.talralio.queue.ui.BuforMediow
import pl.talralio.queue.ui.StartupRetry

@RunWith(RobolectricTestRunner::class)
class ZasadyTest {

    @Test fun provisioningAsDeviceOwnerSetsHubAndLockTask() {
        val dpm = app.getSystemService(DevicePolicyManager::class.java)!!
        // Lock-task packages can only be set by a device owner, so the shadow makes the app owner
        // before provisioning completes.
        shadowOf(dpm).setDeviceOwner(QueueDeviceAdminReceiver.componentName(app))
        val extras = PersistableBundle().apply { putString("rendezvous_url", "http://127.0.0.1:8020"); putString("network_id", "siec-7") }
        QueueDeviceAdminReceiver().onProfileProvisioningComplete(app,
            Intent().putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras))
        assertEquals("http://127.0.0.1:8020", AppConfig(app).rendezvousUrl)
        assertEquals("siec-7", AppConfig(app).provisionedNetworkId)
        assertTrue(dpm.isLockTaskPermitted(app.packageName))
    }

    @Test fun pinLocksAfterFiveWrongTriesAndRuleRejectsBadPins() {
        val c = AppConfig(app)
        repeat(4) { assertTrue(c.sprawdzPin("1111", 1_000) is BlokadaPinu.Wynik.Zly) }
        // The fifth wrong try is expected to lock the PIN until 1_000 + PIERWSZA_MS, counted from
        // the time of that try.
        val blokada = c.sprawdzPin("1111", 1_000) as BlokadaPinu.Wynik.Zablokowany
        assertEquals(1_000 + BlokadaPinu.PIERWSZA_MS, blokada.doMs)
        // During the lock, any PIN is refused as locked; 0000, which the rule below calls the
        // factory PIN, is accepted at exactly doMs, so the lock ends at that instant.
        assertTrue(c.sprawdzPin("0000", 2_000) is BlokadaPinu.Wynik.Zablokowany)
        assertTrue(c.sprawdzPin("0000", blokada.doMs) is BlokadaPinu.Wynik.Ok)
        // Nine failures are expected to hit the cap on the lock time.
        assertEquals(BlokadaPinu.NAJDLUZSZA_MS, BlokadaPinu.czasBlokady(9))
        assertEquals("PIN może mieć tylko cyfry.", RegulaPinu.blad("12a4"))
        assertEquals("PIN 0000 jest fabryczny. Wybierz inny.", RegulaPinu.blad("0000"))
        // A null result means the new PIN was accepted and saved.
        assertNull(c.ustawPin("4821"))
        assertEquals("4821", c.pin)
    }

    @Test fun startupRetryBackoffAndReports() {
        // Attempt 0 is expected to back off like attempt 1, and attempt 99 like attempt 50, so the
        // delay is clamped at both ends.
        assertEquals(StartupRetry.backoffMs(1), StartupRetry.backoffMs(0))
        assertEquals(StartupRetry.backoffMs(99), StartupRetry.backoffMs(50))
        assertTrue(StartupRetry.isDuplicateLoad(true, 0) && !StartupRetry.isDuplicateLoad(false, 0) && !StartupRetry.isDuplicateLoad(true, -1))
        assertTrue(!StartupRetry.shouldCancelRetry("file:///android_asset/x", false) && StartupRetry.shouldCancelRetry("http://s/display/1", false))
        // When the third argument is true, the placeholder address is reported even if both URLs
        // match.
        assertEquals(StartupRetry.ADRES_STRONY_ZASTEPCZEJ, StartupRetry.reportedUrl("http://s/d", "http://s/d", true))
        assertEquals(StartupRetry.ADRES_STRONY_ZASTEPCZEJ, StartupRetry.faktycznyUrl("data:text/html,x", false))
        // A data: page maps to the placeholder address, but about:blank maps to no URL at all.
        assertNull(StartupRetry.faktycznyUrl("about:blank", false))
    }

    @Test fun mediaCacheAnswersRanges() {
        val bufor = BuforMediow.w(app.filesDir)
        val nazwa = "0123456789abcdef0123456789abcdef.mp4"
        assertEquals(nazwa, bufor.nazwaDla("http://10.0.0.5:8010/media/$nazwa", "http://10.0.0.5:8010"))
        // A /media/ URL from a different host than the server base gives no cache name.
        assertNull(bufor.nazwaDla("http://inny:8010/media/$nazwa", "http://10.0.0.5:8010"))
        // The cached file holds ten bytes, 0 to 9, so each range below can be checked against its
        // values.
        assertTrue(bufor.zapisz(nazwa, 10, ByteArray(10) { it.toByte() }.inputStream()))
        assertEquals(200, bufor.odpowiedz(nazwa, null)!!.status)
        val czesc = bufor.odpowiedz(nazwa, "bytes=2-4")!!
        assertEquals(206, czesc.status)
        assertEquals("bytes 2-4/10", czesc.naglowki["Content-Range"])
        assertEquals(listOf<Byte>(2, 3, 4), czesc.tresc.readBytes().toList())
        // A suffix range of the last 3 bytes starts at 10 − 3 = 7.
        assertEquals("bytes 7-9/10", bufor.odpowiedz(nazwa, "bytes=-3")!!.naglowki["Content-Range"])
        // A range starting at the file length, 10, cannot be satisfied.
        assertEquals(416, bufor.odpowiedz(nazwa, "bytes=10-")!!.status)
        // A name with no cached file gives null rather than a 404 response.
        assertNull(bufor.odpowiedz("ffffffffffffffffffffffffffffffff.mp4", null))
    }
}
