/*
 * Start program (not part of the app; it does the device's part): brings up the local-server
 * stand-in (:8010 API, :4200 pages) and the hub stand-in (:8020), then runs the app under
 * Robolectric from its launcher activity. Screens are kept as a stack, as Android does (a result
 * goes back to the screen below), and a WebView gets the screen's size. It prints what the screen
 * and a shown dialog hold (fields as [#n]), toasts, page callbacks, what the printer stand-in
 * prints, what the local stand-in receives over the WebSocket and the move results the hub gets.
 * Lines typed on stdin:
 *   claim <code>            hub: assign the shown pairing code to the local stand-in
 *   move <server_url>       hub: queue a move command for the device
 *   send <id> <json>        local server: send a WebSocket command, e.g. send 1 {"type":"set_url","url":"..."}
 *   release <id>            panel: release device <id> (hub marks it released, local server sends zwolnione)
 *   ocr <text>              camera stand-in: text the ID-card reader sees next
 *   boot                    power the device off and on (BOOT_COMPLETED); the new service asks the hub at once
 *   tap <x> <y> [<x> <y>..] touch the screen (or the shown dialog) at these points, one touch each
 *   click <text>            press the button with this text on the shown dialog or screen
 *   type [#<n>] <text>      type into field n, else the focused or first field
 *   <bridge method> [args]  call the page's AndroidBridge, e.g. printTicket {"ticket_number":"A1"} cb1;
 *                           the last argument takes the rest of the line
 */
package pl.talralio.queue.stubs

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import java.util.concurrent.LinkedBlockingQueue
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import pl.talralio.queue.config.AppConfig
import pl.talralio.queue.device.SilnikOcr
import pl.talralio.queue.service.HardwareService
import woyou.aidlservice.jiuiv5.IWoyouService

@RunWith(RobolectricTestRunner::class)
class Start {
    /** A screen on the stack, the intent that started it and its request code (-1: no result wanted). */
    private class Ekran(val ctrl: ActivityController<Activity>, val intent: Intent, val kod: Int, var widoczny: Boolean = true)
    private val stos = ArrayList<Ekran>()
    private var druk = IntArray(5)
    private var sluzba: ServiceController<HardwareService>? = null

    @Test fun run() {
        val app = RuntimeEnvironment.getApplication()
        val serwer = SerwerKolejki(nazwa = System.getProperty("nazwa", "Przychodnia")).start(8010, 4200)
        val hub = Hub().start(8020)
        AppConfig(app).rendezvousUrl = hub.adres
        shadowOf(app.getSystemService(android.app.KeyguardManager::class.java)).setKeyguardLocked(true)
        // The kiosk's camera and microphone are allowed, as a provisioned device has them.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO)
        val drukarka = IWoyouService.Drukarka()
        val cn = android.content.ComponentName("woyou.aidlservice.jiuiv5", "woyou.aidlservice.jiuiv5.IWoyouService")
        shadowOf(app).setComponentNameAndServiceForBindService(cn, drukarka)
        shadowOf(app.packageManager).addServiceIfNotPresent(cn)
        shadowOf(app.packageManager).addIntentFilterForService(cn, android.content.IntentFilter(cn.className))
        println("Stand-ins: local server ${serwer.adres} (pages :4200), hub ${hub.adres}")

        val wiersze = LinkedBlockingQueue<String>()
        Thread { generateSequence(::readLine).forEach(wiersze::put) }.apply { isDaemon = true }.start()
        var pokazane: Pair<Activity, String>? = null
        var js: String? = null
        var tosty = 0
        var odebrane = 0
        var wyniki = 0
        var start: ShadowActivity.IntentForResult? =
            ShadowActivity.IntentForResult(app.packageManager.getLaunchIntentForPackage(app.packageName), -1)
        var usluga: Intent? = null
        while (true) {
            if (usluga?.component?.className == HardwareService::class.java.name && HardwareService.instance == null)
                sluzba = Robolectric.buildService(HardwareService::class.java, usluga).create()
            start?.takeIf { it.intent.component?.packageName == app.packageName }?.let(::otworz)
            zamknijSkonczone()
            val a = stos.lastOrNull()?.ctrl?.get()
            val web = widoki(a?.window?.decorView).filterIsInstance<WebView>().firstOrNull()
            // A device's screen lays its page out full size. Robolectric's WebView hands its frame to a
            // provider that does nothing, so it stays 0×0: the frame is set here as the layout would.
            web?.let { w -> (w.parent as View).let { p -> if (w.width != p.width || w.height != p.height)
                mapOf("mLeft" to 0, "mTop" to 0, "mRight" to p.width, "mBottom" to p.height).forEach { (k, v) -> ReflectionHelpers.setField(w, k, v) } } }
            val okno = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
            val opis = "${a?.javaClass?.simpleName}: " + (web?.let { "WebView ${shadowOf(it).lastLoadedUrl ?: "(waiting page)"}" } ?: teksty(a?.window?.decorView)) +
                (okno?.let { " || dialog: " + teksty(it.window?.decorView) } ?: "")
            if (a != null && a to opis != pokazane) { println("[kiosk] $opis"); pokazane = a to opis }
            if (ShadowToast.shownToastCount() != tosty) { tosty = ShadowToast.shownToastCount(); println("[toast] ${ShadowToast.getTextOfLatestToast()}") }
            web?.let { shadowOf(it).lastEvaluatedJavascript }?.takeIf { it !== js }?.let { js = it; println("[page callback] ${it.lines().last().trim().removeSuffix("}").trim()}") }
            pokazWydruk(drukarka)
            serwer.odebrane.drop(odebrane).also { odebrane += it.size }.forEach { (id, m) ->
                println("[server] from $id: " + if (m.optString("type") == "screenshot") "screenshot PNG ${rozmiarPng(m.getString("png"))}" else m)
            }
            hub.wyniki.drop(wyniki).also { wyniki += it.size }.forEach { println("[hub] result: $it") }
            wiersze.poll()?.let { wykonaj(it.trim(), serwer, hub, web, okno ?: a, okno?.window?.decorView ?: a?.window?.decorView) }
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
            Thread.sleep(100)
            usluga = shadowOf(app).nextStartedService
            start = shadowOf(app).nextStartedActivityForResult?.also { shadowOf(app).nextStartedActivity }
        }
    }

    private fun otworz(s: ShadowActivity.IntentForResult) {
        if (s.intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) while (stos.isNotEmpty()) zamknij(stos.removeAt(stos.size - 1))
        stos.lastOrNull()?.takeIf { it.widoczny }?.let { it.ctrl.pause().stop(); it.widoczny = false }
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(s.intent.component!!.className) as Class<Activity>
        stos += Ekran(Robolectric.buildActivity(cls, s.intent).setup(), s.intent, s.requestCode)
    }

    private fun zamknij(e: Ekran) { if (e.widoczny) e.ctrl.pause().stop(); e.ctrl.destroy() }

    /** Finished screens leave the stack; one started for a result hands it to the screen below. */
    private fun zamknijSkonczone() {
        for (e in stos.filter { it.ctrl.get().isFinishing }) {
            val i = stos.indexOf(e)
            stos.removeAt(i)
            zamknij(e)
            val wynik = shadowOf(e.ctrl.get())
            if (e.kod >= 0 && i > 0) shadowOf(stos[i - 1].ctrl.get()).receiveResult(e.intent, wynik.resultCode, wynik.resultIntent)
        }
        stos.lastOrNull()?.takeIf { !it.widoczny }?.let { it.ctrl.restart().resume(); it.widoczny = true }
    }

    private fun wykonaj(w: String, serwer: SerwerKolejki, hub: Hub, web: WebView?, cel: Window.Callback?, widok: View?) {
        val (cmd, reszta) = w.substringBefore(' ') to w.substringAfter(' ', "")
        when (cmd) {
            "claim" -> println("[hub] claim: ${hub.przypisz(reszta, serwer.adres)}")
            "move" -> println("[hub] task ${hub.przepnij(reszta)}")
            "send" -> println("[server] sent: ${serwer.wyslij(reszta.substringBefore(' ').toInt(), JSONObject(reszta.substringAfter(' ')))}")
            "release" -> {
                serwer.urzadzenia[reszta.toInt()]?.optString("hardware_id")?.let(hub::zwolnij)
                println("[server] sent: ${serwer.wyslij(reszta.toInt(), JSONObject().put("type", "zwolnione"))}")
            }
            "ocr" -> SilnikOcr.podaj(reszta)
            "boot" -> {
                sluzba?.destroy()
                while (stos.isNotEmpty()) zamknij(stos.removeAt(stos.size - 1))
                RuntimeEnvironment.getApplication().sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage("pl.talralio.queue"))
            }
            "tap" -> reszta.split(' ').filter(String::isNotEmpty).map(String::toFloat).chunked(2).forEach { (x, y) ->
                val t = SystemClock.uptimeMillis()
                for (akcja in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
                    MotionEvent.obtain(t, t, akcja, x, y, 0).let { cel?.dispatchTouchEvent(it); it.recycle() }
            }
            "click" -> widoki(widok).filterIsInstance<TextView>().firstOrNull { it.isShown && it.text.toString().equals(reszta, true) }
                ?.let { if (it.isEnabled) it.performClick() else println("button $reszta is disabled") } ?: println("no button $reszta")
            "type" -> {
                val pola = widoki(widok).filterIsInstance<EditText>()
                val nr = Regex("#(\\d+) ?(.*)").matchEntire(reszta)
                val pole = (if (nr != null) pola.getOrNull(nr.groupValues[1].toInt() - 1) else pola.firstOrNull { it.isFocused } ?: pola.firstOrNull())
                    ?: return println("no field")
                pole.requestFocus()
                pole.setText(nr?.groupValues?.get(2) ?: reszta)
            }
            "" -> {}
            else -> {
                val most = web?.let { shadowOf(it).getJavascriptInterface("AndroidBridge") } ?: return println("no page bridge")
                fun podziel(n: Int) = if (n == 0) emptyList() else reszta.trim().split(Regex(" +"), n).filter(String::isNotEmpty)
                val m = most.javaClass.methods.firstOrNull { it.name == cmd && podziel(it.parameterCount).size == it.parameterCount } ?: return println("no $cmd")
                val typed = m.parameterTypes.zip(podziel(m.parameterCount)).map { (t, a) -> when (t) { Int::class.java -> a.toInt(); Float::class.java -> a.toFloat(); Boolean::class.java -> a.toBoolean(); else -> a } }
                println("[bridge] $cmd -> ${m.invoke(most, *typed.toTypedArray())}")
            }
        }
    }

    /** What the printer stand-in received since the last call. */
    private fun pokazWydruk(d: IWoyouService.Drukarka) {
        val (linie, kody, obrazy) = Triple(d.linie.toList(), d.kody.toList(), d.obrazy.toList())
        linie.drop(druk[0]).forEach {
            println("[printer] ${listOf("left", "center", "right").getOrElse(it.wyrownanie) { "$it" }} ${it.rozmiar}${if (it.pogrubienie) " bold" else ""}: ${it.tekst}")
        }
        kody.drop(druk[1]).forEach { println("[printer] QR (module ${it.modul}): ${it.tresc}") }
        obrazy.drop(druk[2]).forEach { (w, h) -> println("[printer] bitmap $w×$h") }
        if (d.wysuniecia > druk[3]) println("[printer] feed ${d.wysuniecia - druk[3]}")
        if (d.ciecia > druk[4]) println("[printer] cut")
        druk = intArrayOf(linie.size, kody.size, obrazy.size, d.wysuniecia, d.ciecia)
    }

    private fun rozmiarPng(b64: String) =
        java.nio.ByteBuffer.wrap(java.util.Base64.getDecoder().decode(b64), 16, 8).let { "${it.int}×${it.int}" }

    private fun widoki(v: View?): List<View> =
        listOfNotNull(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { widoki(g.getChildAt(it)) } } ?: emptyList())

    private fun teksty(v: View?): String {
        val pola = widoki(v).filterIsInstance<EditText>()
        return widoki(v).filterIsInstance<TextView>().filter { it.isShown }.map {
            if (it is EditText) "[#${pola.indexOf(it) + 1} ${it.text.ifEmpty { it.hint ?: "" }}]" else it.text.toString()
        }.filter(String::isNotBlank).joinToString(" | ")
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) { JUnitCore.main(Start::class.java.name) }
    }
}
