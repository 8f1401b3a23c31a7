/*
 * Start program (not part of the app): brings up the local-server stand-in (:8010 API, :4200
 * pages) and the hub stand-in (:8020), then runs the app under Robolectric from its launcher
 * activity, printing what the kiosk shows. Lines typed on stdin:
 *   claim <code>            hub: assign the shown pairing code to the local stand-in
 *   move <server_url>       hub: queue a move command for the device
 *   send <id> <json>        local server: send a WebSocket command, e.g. send 1 {"type":"set_url","url":"..."}
 *   ocr <text>              camera stand-in: text the ID-card reader sees next
 *   <bridge method> [args]  call the page's AndroidBridge, e.g. printTicket {"ticket_number":"A1"} cb1
 */
package pl.talralio.queue.stubs

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import java.util.concurrent.LinkedBlockingQueue
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import pl.talralio.queue.config.AppConfig
import pl.talralio.queue.device.SilnikOcr
import pl.talralio.queue.service.HardwareService
import woyou.aidlservice.jiuiv5.IWoyouService

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun run() {
        val app = RuntimeEnvironment.getApplication()
        val serwer = SerwerKolejki(nazwa = System.getProperty("nazwa", "Przychodnia")).start(8010, 4200)
        val hub = Hub().start(8020)
        AppConfig(app).rendezvousUrl = hub.adres
        shadowOf(app.getSystemService(android.app.KeyguardManager::class.java)).setKeyguardLocked(true)
        val drukarka = IWoyouService.Drukarka()
        val cn = android.content.ComponentName("woyou.aidlservice.jiuiv5", "woyou.aidlservice.jiuiv5.IWoyouService")
        shadowOf(app).setComponentNameAndServiceForBindService(cn, drukarka)
        shadowOf(app.packageManager).addServiceIfNotPresent(cn)
        shadowOf(app.packageManager).addIntentFilterForService(cn, android.content.IntentFilter(cn.className))
        println("Stand-ins: local server ${serwer.adres} (pages :4200), hub ${hub.adres}")

        val wiersze = LinkedBlockingQueue<String>()
        Thread { generateSequence(::readLine).forEach(wiersze::put) }.apply { isDaemon = true }.start()
        var ekran: Activity? = null
        var pokazane = ""
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        while (true) {
            intent?.takeIf { it.component?.packageName == app.packageName }?.let { i ->
                val cls = Class.forName(i.component!!.className)
                if (HardwareService::class.java.isAssignableFrom(cls)) {
                    if (HardwareService.instance == null) Robolectric.buildService(HardwareService::class.java, i).create()
                } else {
                    @Suppress("UNCHECKED_CAST")
                    ekran = Robolectric.buildActivity(cls as Class<Activity>, i).setup().get()
                }
            }
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
            Thread.sleep(100)
            val a = ekran
            val web = a?.let { znajdz(it.window.decorView) }
            val opis = "${a?.javaClass?.simpleName}: " + (web?.let { "WebView ${shadowOf(it).lastLoadedUrl ?: "(waiting page)"}" } ?: teksty(a?.window?.decorView))
            if (opis != pokazane) { println("[kiosk] $opis"); pokazane = opis }
            wiersze.poll()?.let { wykonaj(it.trim(), serwer, hub, web) }
            intent = shadowOf(app).nextStartedService ?: shadowOf(app).nextStartedActivity
        }
    }

    private fun wykonaj(w: String, serwer: SerwerKolejki, hub: Hub, web: WebView?) {
        val (cmd, reszta) = w.substringBefore(' ') to w.substringAfter(' ', "")
        when (cmd) {
            "claim" -> println("[hub] claim: ${hub.przypisz(reszta, serwer.adres)}")
            "move" -> println("[hub] task ${hub.przepnij(reszta)}; results: ${hub.wyniki}")
            "send" -> println("[server] sent: ${serwer.wyslij(reszta.substringBefore(' ').toInt(), org.json.JSONObject(reszta.substringAfter(' ')))}")
            "ocr" -> SilnikOcr.podaj(reszta)
            "" -> {}
            else -> {
                val most = web?.let { shadowOf(it).getJavascriptInterface("AndroidBridge") } ?: return println("no page bridge")
                val args = reszta.split(' ').filter(String::isNotEmpty)
                val m = most.javaClass.methods.firstOrNull { it.name == cmd && it.parameterCount == args.size } ?: return println("no $cmd/${args.size}")
                val typed = m.parameterTypes.zip(args).map { (t, a) -> when (t) { Int::class.java -> a.toInt(); Float::class.java -> a.toFloat(); Boolean::class.java -> a.toBoolean(); else -> a } }
                println("[bridge] $cmd -> ${m.invoke(most, *typed.toTypedArray())}")
                Thread.sleep(500); ShadowLooper.idleMainLooper()
                println("[page callback] ${shadowOf(web).lastEvaluatedJavascript}")
            }
        }
    }

    private fun znajdz(v: android.view.View): WebView? = v as? WebView
        ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { znajdz(g.getChildAt(it)) } }

    private fun teksty(v: android.view.View?): String = when (v) {
        is android.widget.TextView -> v.text.toString()
        is android.view.ViewGroup -> (0 until v.childCount).map { teksty(v.getChildAt(it)) }.filter(String::isNotBlank).joinToString(" | ")
        else -> ""
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) { JUnitCore.main(Start::class.java.name) }
    }
}
