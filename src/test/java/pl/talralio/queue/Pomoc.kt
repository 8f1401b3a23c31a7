package pl.talralio.queue

import android.app.Activity
import android.content.ComponentName
import android.content.IntentFilter
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import pl.talralio.queue.config.AppConfig
import woyou.aidlservice.jiuiv5.IWoyouService

val app: android.app.Application get() = RuntimeEnvironment.getApplication()

/** Puts the IWoyou printer stand-in where the device's printer service would be. */
fun zainstalujDrukarke(): IWoyouService.Drukarka {
    val d = IWoyouService.Drukarka()
    val cn = ComponentName("woyou.aidlservice.jiuiv5", "woyou.aidlservice.jiuiv5.IWoyouService")
    shadowOf(app).setComponentNameAndServiceForBindService(cn, d)
    shadowOf(app.packageManager).addServiceIfNotPresent(cn)
    shadowOf(app.packageManager).addIntentFilterForService(cn, IntentFilter("woyou.aidlservice.jiuiv5.IWoyouService"))
    return d
}

/** Saves a registration as SetupActivity does; the screen stays locked, as on a kiosk after boot. */
fun zarejestruj(serwer: String, id: Int = 1) {
    shadowOf(app.getSystemService(android.app.KeyguardManager::class.java)).setKeyguardLocked(true)
    AppConfig(app).zapiszRejestracje(serwer, id, "123456", "kiosk")
    AppConfig(app).rendezvousUrl = serwer // never the default hub: it has no hub paths, so no move command
}

/** Runs the main looper until [warunek] holds or [ms] pass. */
fun czekaj(ms: Long = 10_000, warunek: () -> Boolean): Boolean {
    val koniec = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < koniec) {
        ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS)
        if (warunek()) return true
        Thread.sleep(20)
    }
    return false
}

fun teksty(a: Activity): String = buildList { zbierz(a.window.decorView, this) }.joinToString("\n")

private fun zbierz(v: View, out: MutableList<String>) {
    if (v is TextView && v.text.isNotEmpty()) out += v.text.toString()
    if (v is ViewGroup) (0 until v.childCount).forEach { zbierz(v.getChildAt(it), out) }
}
