/*
 * Checks the startup paths: the boot broadcast, launching the kiosk before pairing, and the
 * watchdog. Each test reads the next activity intent recorded by the shadow application.
 * Robolectric builds a fresh application for every test, so no earlier start leaks into a later
 * check.
 */
package pl.talralio.queue

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.talralio.queue.service.BootReceiver
import pl.talralio.queue.service.WatchdogReceiver
import pl.talralio.queue.ui.KioskActivity
import pl.talralio.queue.ui.OnboardingActivity

@RunWith(RobolectricTestRunner::class)
class UruchomienieTest {

    @Test fun bootStartsKioskAndArmsWatchdog() {
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(KioskActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        val alarmy = shadowOf(app.getSystemService(android.app.AlarmManager::class.java))
        // Any scheduled alarm passes; the test does not check its time or target.
        assertNotNull(alarmy.nextScheduledAlarm)
    }

    @Test fun unpairedKioskOpensOnboarding() {
        val kiosk = Robolectric.buildActivity(KioskActivity::class.java).setup().get()
        // setup() drives the activity to resumed; without pairing, the kiosk is expected to finish
        // itself at once and hand over to onboarding.
        assertTrue(kiosk.isFinishing)
        assertEquals(OnboardingActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test fun watchdogRaisesKioskWhenServiceIsDead() {
        // An empty intent is enough; no HardwareService was created in this test, so the watchdog
        // is expected to start the kiosk.
        WatchdogReceiver().onReceive(app, Intent())
        assertEquals(KioskActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
}
