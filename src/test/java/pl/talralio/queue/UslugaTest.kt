/*
 * Drives whole flows against stub HTTP servers on free ports: a move command from the hub handled
 * by HardwareService, registration typed into SetupActivity, and storage of a package-install
 * result. The app works on background threads, so the first two tests poll with czekaj instead of
 * asserting at once. Their finally blocks shut down the servers and the service, so sockets do not
 * outlive the test.
 */
package pl.talralio.queue

import android.content.Intent
import android.content.pm.PackageInstaller
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import pl.talralio.queue.config.AppConfig
import pl.talralio.queue.service.HardwareService
import pl.talralio.queue.stubs.Hub
import pl.talralio.queue.stubs.SerwerKolejki
import pl.talralio.queue.ui.SetupActivity
import pl.talralio.queue.update.InstallResultReceiver
import pl.talralio.queue.update.WynikInstalacji

@RunWith(RobolectricTestRunner::class)
class UslugaTest {

    @Test fun hubMoveCommandSwitchesServerAndReportsResult() {
        val stary = SerwerKolejki().start()
        val nowy = SerwerKolejki(nazwa = "Nowa placówka").start()
        val hub = Hub().start()
        try {
            // Order matters: the device is registered and the hub address saved, and the move is
            // queued for this hardwareId before the service starts, so the service's first poll of
            // the hub can receive the move.
            zarejestruj(stary.adres)
            AppConfig(app).rendezvousUrl = hub.adres
            hub.przepnij(nowy.adres, AppConfig(app).hardwareId)
            Robolectric.buildService(HardwareService::class.java).create()
            // polaczone lists ids with an open socket; the stub accepts a socket for any numeric
            // channel id, so id 1 needs no registration at the new server.
            assertTrue(czekaj(15_000) { hub.wyniki.isNotEmpty() && 1 in nowy.polaczone() })
            assertEquals("ok", hub.wyniki.single().getString("wynik"))
            assertEquals(nowy.adres, AppConfig(app).serverUrl)
            // The expected name is the one the new stub serves at /api/marka.
            assertEquals("Nowa placówka", AppConfig(app).nazwaSystemuDlaEkranu)
        } finally {
            // buildService().create() never destroys the service, so onDestroy is called by hand
            // to stop its work before the servers close.
            HardwareService.instance?.onDestroy(); stary.stop(); nowy.stop(); hub.stop()
        }
    }

    @Test fun setupRegistersAtLocalServer() {
        val serwer = SerwerKolejki(nazwa = "Przychodnia").start()
        try {
            val ekran = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
            val widoki = mutableListOf<android.view.View>()
            // Collects every view under the given one, depth first, so the only EditText can be
            // found without knowing the layout.
            fun zbierz(v: android.view.View) { widoki += v; (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).forEach { zbierz(g.getChildAt(it)) } } }
            zbierz(ekran.window.decorView)
            // Enter on a hardware keyboard fires the editor action twice (key down and up)
            widoki.filterIsInstance<EditText>().first().apply { setText(serwer.adres); repeat(2) { onEditorAction(0) } }
            assertTrue(czekaj { AppConfig(app).przypiety && "Zarejestrowano" in teksty(ekran) })
            // Id 1 is the stub's first registration, and the saved code must be the one the stub
            // generated for it.
            assertEquals(serwer.urzadzenia[1]!!.getString("code"), AppConfig(app).deviceCode)
            assertEquals("Przychodnia", AppConfig(app).nazwaSystemuDlaEkranu)
            // A single entry shows that the doubled editor action did not register the device
            // twice.
            assertEquals(1, serwer.urzadzenia.size)
        } finally { serwer.stop() }
    }

    @Test fun installResultIsKeptForTheReport() {
        InstallResultReceiver().onReceive(app, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
            .putExtra(InstallResultReceiver.EXTRA_WERSJA, "1.6.0"))
        assertEquals(true, WynikInstalacji.odczytaj(app)?.getBoolean("udana"))
        assertEquals("1.6.0", WynikInstalacji.odczytaj(app)?.getString("wersja_docelowa"))
    }
}
