/*
 * Runs the full-screen kiosk: a WebView shows the page the server assigned to this device and the
 * activity keeps that page alive without staff. onCreate stacks the views (page, touch guard,
 * watermark, black overlay, screensaver, splash) and shows a waiting page first. It then pings the
 * server's /health endpoint on a worker thread and either loads the pinned target or schedules
 * backed-off retries. WebViewClient events, network callbacks, a five-second tick and
 * HardwareService commands all feed StrazTresci, and wykonajDecyzje carries out its Decyzja as a
 * screensaver, a reload, a recreate or a process restart. WebBridge lets page JavaScript reach
 * device data, printing, scanning, OCR, speech and volume, and the asynchronous results come back
 * through window.AndroidCallback.
 */
package pl.talralio.queue.ui

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkRequest
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.text.InputType
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.json.JSONObject
import pl.talralio.queue.BuildConfig
import pl.talralio.queue.admin.BlokadyUrzadzenia
import pl.talralio.queue.admin.QueueDeviceAdminReceiver
import pl.talralio.queue.admin.UspienieEkranu
import pl.talralio.queue.config.AppConfig
import pl.talralio.queue.config.BlokadaPinu
import pl.talralio.queue.service.Capabilities
import pl.talralio.queue.service.HardwareService
import pl.talralio.queue.service.hardware.KolejkaDruku
import pl.talralio.queue.service.hardware.LogoPlacowki
import pl.talralio.queue.service.hardware.PrinterStatus
import pl.talralio.queue.tresc.Decyzja
import pl.talralio.queue.tresc.Naprawa
import pl.talralio.queue.tresc.StanEkranu
import pl.talralio.queue.tresc.StrazTresci

class KioskActivity : AppCompatActivity() {

    /**
     * Every delayed task in this class is posted to this main-thread handler: callback binding,
     * target retries, the guard tick, splash fade and system-bar re-hiding. onDestroy clears all
     * of them at once with removeCallbacksAndMessages(null).
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Assigned in onCreate only after the pinned check passes, so callbacks that might run earlier
     * or on an unpinned instance test ::straz.isInitialized first.
     */
    private lateinit var straz: StrazTresci
    private lateinit var touchGuard: android.view.View
    private lateinit var config: AppConfig
    private lateinit var webView: WebView
    /**
     * Keeps tap history across events. obsluzGest feeds it each ACTION_DOWN with the screen size
     * and the time, and opens the PIN dialog when it answers PIN.
     */
    private val gest = GestSerwisowy()
    /**
     * Lazy because filesDir needs the activity's base context, and that context is not attached
     * yet while field initializers run.
     */
    private val buforEkranuWyjatkow by lazy { BuforEkranuWyjatkow.w(filesDir) }
    private val buforMediow by lazy { BuforMediow.w(filesDir) }
    private var splash: FrameLayout? = null
    private var watermark: TextView? = null
    private lateinit var blackOverlay: android.view.View
    /**
     * -1 means nothing has been saved. The screen-on branch of applyScreenPower then falls back to
     * a default or skips restoring.
     */
    private var savedBrightness = -1
    private var savedVolume = -1
    @Volatile private var naStronieCzekania = false
    /**
     * Reset when each page starts and set by main-frame load or HTTP errors. onPageFinished and
     * the network-return logic read it to tell a failed page from real content.
     */
    @Volatile private var currentLoadFailed = false
    /**
     * Together with lastLoadAt this is loadUrlOnce's dedupe state. lastLoadAt uses
     * elapsedRealtime, so wall-clock changes can't shrink or stretch the duplicate window.
     */
    private var lastLoadUrl: String? = null
    private var lastLoadAt: Long = 0L
    private var targetRetryTask: Runnable? = null
    /**
     * Grows by one with each scheduled retry and is passed to StartupRetry.backoffMs.
     * cancelTargetRetry sets it back to 0, so the next failure starts again from the first delay.
     */
    private var targetRetryAttempt = 0
    /**
     * Last non-waiting URL seen in the visited history. It is compared with each new history entry
     * to decide whether StrazTresci should start a new page cycle.
     */
    private var ostatniOdwiedzony: String? = null
    /**
     * Wall-clock HH:mm of the last draw the page reported through narysowalem. It keeps "--:--"
     * until the first report, and the screensaver marker shows it.
     */
    private var ostatniaTrescO = "--:--"
    /**
     * Wall-clock time of the last probe the tick started. It starts at 0, so the first interval
     * check sees a very large gap.
     */
    private var ostatniaProbaSieci: Long = 0

    /**
     * Screensaver layer: the clock, the last-content marker and an optional server-supplied quiet
     * page. All of them stay null only until onCreate builds them.
     */
    private var wygaszacz: FrameLayout? = null
    private var wygaszaczZegar: TextView? = null
    private var wygaszaczZnacznik: TextView? = null
    /**
     * The quiet-page WebView exists only while the screensaver is visible. zdejmijStroneCiszy
     * destroys it and sets this back to null.
     */
    private var wygaszaczStrona: WebView? = null
    private var tikTask: Runnable? = null
    /**
     * Kept so onDestroy can unregister exactly the callback that was registered; it stays null if
     * registration threw.
     */
    private var networkCallback: android.net.ConnectivityManager.NetworkCallback? = null
    // Callback set_url tej aktywności; po nim onDestroy poznaje, że callbacki serwisu są wciąż jej.
    private var podpietySetUrl: ((String) -> Unit)? = null

    private var touchLocked = true
    private var unlockTimeout: Runnable? = null

    /**
     * Reads the bundled SVG logo once, on first use. If the asset is missing or unreadable this is
     * null, and logoWbudowane falls back to EkranOffline.LOGO_DOMYSLNE.
     */
    private val svgLogaWbudowanego: String? by lazy {
        try {
            assets.open(EkranOffline.PLIK_LOGO_DOMYSLNEGO).bufferedReader().use { it.readText() }
        } catch (e: Exception) { null }
    }

    companion object {
        private const val OKRES_TIKU_MS = 5_000L
        /**
         * Lives in the companion, so it survives recreate() within the same process and resets
         * only when the process restarts. It becomes true after the first real page loads without
         * error, and errorPage uses it to choose the waiting-page moment.
         */
        @Volatile private var trescOdStartuProcesu = false
    }

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Activity result launchers must be registered before the activity reaches STARTED. That
        // is why both are registered first, even on the path that finishes straight away for
        // onboarding.
        scanLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleScanResult(result.resultCode, result.data)
        }
        ocrLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleOcrResult(result.resultCode, result.data)
        }

        config = AppConfig(this)

        // An unpinned device goes to onboarding and this instance finishes before webView or straz
        // exist. onDestroy still runs for it, which is why it checks webView initialization.
        if (!config.przypiety) {
            startActivity(Intent(this, OnboardingActivity::class.java))
            finish()
            return
        }

        // Keep screen on
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val root = FrameLayout(this)

        webView = WebView(this)
        // JavaScript and DOM storage serve the web app, media may autoplay without a tap, and the
        // wide-viewport settings fit the page's layout to the screen with zoom turned off.
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            allowFileAccess = true
            allowContentAccess = true
            cacheMode = WebSettings.LOAD_DEFAULT
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            useWideViewPort = true
            loadWithOverviewMode = true
        }

        webView.webViewClient = object : WebViewClient() {
            // Each new load clears the failure flag. Leaving for a real page also clears the
            // waiting-page state, so the network-return logic stops treating the screen as
            // waiting.
            override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
                currentLoadFailed = false
                if (EkranOffline.opuszczaStroneCzekania(url)) {
                    naStronieCzekania = false
                    pokazanyMoment = null
                }
            }

            // Padniety renderer nie zabija apki - straz tresci decyduje o naprawie.
            override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
                // Returning true tells WebView the app handled the dead renderer, so the app
                // process is not killed. While the service reports the screen blanked, StrazTresci
                // only records the crash; otherwise its decision is carried out at once, which may
                // rebuild the view.
                android.util.Log.w("KioskActivity", "Renderer WebView zginal, odbudowuje widok")
                if (::straz.isInitialized) {
                    val teraz = System.currentTimeMillis()
                    if (HardwareService.instance?.ekranWygaszony == true) {
                        runOnUiThread { straz.rendererPadlPodczasWygaszenia(teraz) }
                    } else {
                        runOnUiThread { wykonajDecyzje(straz.rendererPadl(teraz)) }
                    }
                }
                return true
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Only main-frame failures count. A failed image or script leaves the page as it
                // is, while a failed document is replaced by the waiting page and a backed-off
                // retry is scheduled.
                if (request?.isForMainFrame == true) {
                    currentLoadFailed = true
                    view?.loadDataWithBaseURL(StartupRetry.ADRES_STRONY_ZASTEPCZEJ, errorPage(), "text/html", "UTF-8", null)
                    scheduleTargetRetry()
                }
            }

            // Media przechodza przez bufor na dysku (BuforMediow).
            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? =
                try {
                    // Runs on a WebView background thread, not the main thread. Any exception
                    // becomes null, so the request simply goes to the network.
                    zBuforaMediow(request)
                } catch (e: Exception) {
                    android.util.Log.w("BuforMediow", "przechwycenie: ${e.message}")
                    null
                }

            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                // An HTTP error status on the main document is handled like a network error:
                // waiting page plus retry.
                if (request?.isForMainFrame == true) {
                    currentLoadFailed = true
                    view?.loadDataWithBaseURL(StartupRetry.ADRES_STRONY_ZASTEPCZEJ, errorPage(), "text/html", "UTF-8", null)
                    scheduleTargetRetry()
                }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // StartupRetry decides which URL to report from the last requested URL, the
                // finished URL and the failure flag. The service gets it as displayedUrl, and the
                // visible URL is stored separately.
                val raport = StartupRetry.reportedUrl(lastLoadUrl, url, currentLoadFailed)
                android.util.Log.i("KioskActivity", "Strona zakonczona: url=$url blad=$currentLoadFailed raportuje=$raport")
                HardwareService.instance?.displayedUrl = raport
                zapiszFaktycznyUrl(url)
                // The first real page that loads without error flips the process-wide flag, so
                // later waiting pages use the moment for "content was shown before".
                if (!currentLoadFailed && EkranOffline.opuszczaStroneCzekania(url)) {
                    trescOdStartuProcesu = true
                }
                // Pomyslnie zaladowana strona konczy oczekiwanie na serwer.
                if (StartupRetry.shouldCancelRetry(url, currentLoadFailed)) {
                    cancelTargetRetry()
                }
            }

            // Historia WebView lapie tez nawigacje bez onPageFinished (np. SPA).
            override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                zapiszFaktycznyUrl(url)
                // Client-side route changes can fire this without a new page load, so the
                // page-change check for StrazTresci is done here as well.
                if (::straz.isInitialized && EkranOffline.innaStrona(ostatniOdwiedzony, url)) {
                    straz.nowaStrona()
                }
                // Only real pages are remembered. A waiting page in between therefore does not
                // count as a page change when the same target comes back.
                if (url != null && EkranOffline.opuszczaStroneCzekania(url)) {
                    ostatniOdwiedzony = url
                }
            }
        }

        webView.webChromeClient = WebChromeClient()

        // JS bridge for hardware control
        webView.addJavascriptInterface(WebBridge(), "AndroidBridge")

        // pauseTimers acts on every WebView in the process. If the service has the screen blanked
        // (for example after recreate while off), timers stay paused until applyScreenPower turns
        // the screen back on.
        if (HardwareService.instance?.ekranWygaszony != true) {
            webView.resumeTimers()
        }

        root.addView(webView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))

        // Touch guard overlay (hidden by updateTouchGuard)
        touchGuard = android.view.View(this).apply {
            setBackgroundColor(android.graphics.Color.TRANSPARENT)
            // Consumes every touch. Only ACTION_DOWN goes to the service gesture detector.
            setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_DOWN) {
                    obsluzGest(event)
                }
                true
            }
        }
        root.addView(touchGuard, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))

        // Watermark overlay
        val dp16 = (16 * resources.displayMetrics.density).toInt()
        watermark = TextView(this).apply {
            text = "KolejkomatPRO"
            setTextColor(android.graphics.Color.argb(128, 255, 255, 255))
            textSize = 12f
            setPadding(dp16, dp16, dp16, dp16)
            // Shown only when branding is required. onBrandingChanged later calls
            // updateBrandingVisibility to re-evaluate the same condition.
            visibility = if (config.brandingRequired) android.view.View.VISIBLE else android.view.View.GONE
        }
        root.addView(watermark, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.END or Gravity.BOTTOM
        ))

        // Black overlay for screen off effect
        blackOverlay = android.view.View(this).apply {
            setBackgroundColor(android.graphics.Color.BLACK)
            visibility = android.view.View.GONE
            // Swallows all touches so that nothing on the page can be tapped while the screen is
            // "off".
            setOnTouchListener { _, _ -> true }
        }
        root.addView(blackOverlay, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))

        // Wygaszacz - ciemny ekran z zegarem.
        wygaszacz = FrameLayout(this).apply {
            setBackgroundColor(0xFF0B1220.toInt())
            visibility = android.view.View.GONE
            // Nie przechwytuje dotyku.
            isClickable = false
            isFocusable = false
        }
        wygaszaczZegar = TextView(this).apply {
            setTextSize(96f)
            setTextColor(0xFFE8EDF5.toInt())
            gravity = Gravity.CENTER
        }
        // The clock fills the layer and is centred. The marker sits at the bottom-end corner and
        // is added after it.
        wygaszacz!!.addView(wygaszaczZegar, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ).also { it.gravity = Gravity.CENTER })
        wygaszaczZnacznik = TextView(this).apply {
            textSize = 11f
            setTextColor(0x66E8EDF5)
            setPadding(24, 24, 24, 24)
        }
        wygaszacz!!.addView(wygaszaczZnacznik, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.END or Gravity.BOTTOM
        ))
        root.addView(wygaszacz, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))

        // Splash overlay with logo, fades out after 2 seconds
        val splashView = FrameLayout(this).apply {
            setBackgroundColor(getColor(pl.talralio.queue.R.color.tlo_startu))
            val logo = TextView(this@KioskActivity).apply {
                text = "KolejkomatPRO"
                setTextColor(android.graphics.Color.WHITE)
                textSize = 32f
            }
            addView(logo, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            ))
        }
        root.addView(splashView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))
        splash = splashView

        // With branding, the splash stays fully visible for 2000 ms, fades over 400 ms, and
        // becomes GONE when the fade ends. fillAfter keeps it transparent in that last moment so
        // it does not flash back. Without branding it is hidden at once.
        if (config.brandingRequired) {
            handler.postDelayed({
                val fade = AlphaAnimation(1f, 0f).apply {
                    duration = 400
                    fillAfter = true
                }
                splashView.startAnimation(fade)
                handler.postDelayed({ splashView.visibility = android.view.View.GONE }, 400)
            }, 2000)
        } else {
            splashView.visibility = android.view.View.GONE
        }

        // touchLocked is what WebBridge.isTouchLocked reports to the page.
        touchLocked = false  // start unlocked for first touch detection
        updateTouchGuard()
        // Returns false so the WebView still handles the touch normally. Only ACTION_DOWN events
        // are passed to the gesture detector.
        webView.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                obsluzGest(event)
            }
            false
        }

        // The flag passed in is whether this device is configured as a kiosk. The tick starts
        // here; its first run comes OKRES_TIKU_MS later.
        straz = StrazTresci(config.deviceType == "kiosk")
        uruchomZegarStrazy()

        setContentView(root)
        applyGestureExclusion(root)
        // Lock task is attempted once the content view is set. onNewIntent repeats the attempt.
        tryEnterLockTaskMode()

        // Show over lock screen
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            (getSystemService(KEYGUARD_SERVICE) as KeyguardManager)
                .requestDismissKeyguard(this, null)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            )
        }

        hideSystemUI()

        // Najpierw strona czekania; cel dopiero gdy serwer odpowiada.
        webView.loadDataWithBaseURL(StartupRetry.ADRES_STRONY_ZASTEPCZEJ, errorPage(), "text/html", "UTF-8", null)

        // Snapshot tozsamosci sieci do cache, zanim pojawi sie strona bledu.
        cacheNetworkInfo()

        // The first /health ping runs off the main thread because network I/O on the main thread
        // throws. Its result chooses between loading the target and starting the retry loop.
        Thread {
            val serwerJestZywy = isServerReachable()
            runOnUiThread {
                if (serwerJestZywy) loadTarget() else scheduleTargetRetry()
            }
        }.start()

        // Register network callback for instant offline/online detection
        registerNetworkCallback()

        // Start hardware service as foreground
        val svcIntent = Intent(this, HardwareService::class.java)
        // The service has to run as a foreground service. The callbacks can only be bound once its
        // instance exists, which bindHardwareCallbacks waits for.
        startForegroundService(svcIntent)

        // Bind to service callbacks
        bindHardwareCallbacks()

        initTTS()
    }

    // Podpina callbacki serwisu; ponawia, dopoki serwis nie wystartuje.
    private fun bindHardwareCallbacks() {
        // The first attempt runs after 500 ms. While HardwareService.instance is still null it
        // tries again every 1000 ms, with no limit, until the service is up.
        handler.postDelayed({
            HardwareService.instance?.let { svc ->
                svc.onSetUrl = { url ->
                    runOnUiThread { loadUrlOnce(url) }
                }
                // Remembers the exact lambda installed. onDestroy then clears the service
                // callbacks only if this instance still owns them.
                podpietySetUrl = svc.onSetUrl
                svc.onReload = {
                    runOnUiThread { webView.reload() }
                }
                // Draws the WebView into a new ARGB_8888 bitmap of its current size on the main
                // thread, then hands the bitmap to the service's callback.
                svc.onScreenshot = { callback ->
                    runOnUiThread {
                        val bitmap = android.graphics.Bitmap.createBitmap(
                            webView.width, webView.height,
                            android.graphics.Bitmap.Config.ARGB_8888)
                        val canvas = android.graphics.Canvas(bitmap)
                        webView.draw(canvas)
                        callback(bitmap)
                    }
                }
                svc.onScreenPower = { turnOff ->
                    runOnUiThread {
                        applyScreenPower(turnOff)
                    }
                }
                // On loss, the waiting page is shown only when StrazTresci reports no content on
                // screen; a running page stays. On return, the target is reloaded only if the
                // screen was waiting or failed, after a /health ping on a new thread.
                svc.onConnectivityChanged = { lost ->
                    if (lost) {
                        runOnUiThread {
                            if (EkranOffline.stronaZastepczaPrzyUtracieSieci(straz.trescNaEkranie(System.currentTimeMillis()))) {
                                webView.loadDataWithBaseURL(StartupRetry.ADRES_STRONY_ZASTEPCZEJ, errorPage(), "text/html", "UTF-8", null)
                                scheduleTargetRetry()
                            }
                        }
                    } else if (EkranOffline.ladujCelPoPowrocieSieci(naStronieCzekania, currentLoadFailed)) {
                        // Ping serwera poza watkiem callbacku.
                        Thread {
                            val serwerJestZywy = isServerReachable()
                            runOnUiThread {
                                if (serwerJestZywy) loadTarget() else scheduleTargetRetry()
                            }
                        }.start()
                    }
                }
                svc.onBrandingChanged = {
                    runOnUiThread { updateBrandingVisibility() }
                }
                // Runs when the service signals release: the kiosk hands over to onboarding and
                // finishes.
                svc.onZwolnione = {
                    runOnUiThread {
                        startActivity(Intent(this, OnboardingActivity::class.java))
                        finish()
                    }
                }
            } ?: run {
                handler.postDelayed({ bindHardwareCallbacks() }, 1000)
            }
        }, 500)
    }

    /**
     * null means no target has been remembered for this device. loadTarget treats that as "not
     * assigned" rather than as a network failure.
     */
    private fun targetUrl(): String? = AppConfig.celPrzypietego(config.zapamietanyCel, config.serverUrl)

    private fun loadTarget() {
        val cel = targetUrl()
        if (cel == null) {
            // With no target the retry loop keeps running, so a target stored later is picked up
            // on the next successful ping.
            android.util.Log.i("KioskActivity", "Brak zapamietanego celu: czekam na set_url serwera")
            pokazNieprzypisany()
            scheduleTargetRetry()
            return
        }
        loadUrlOnce(cel)
    }

    // Brak celu to inny stan niz blad sieci - osobny ekran.
    private fun pokazNieprzypisany() {
        // Switches to the unassigned page only if a waiting page is up, that moment is not already
        // shown, and the cached server set actually contains such a page. Otherwise the current
        // waiting page stays.
        if (naStronieCzekania && pokazanyMoment != EkranWyjatkow.MOMENT_NIEPRZYPISANY &&
            stronaWyjatku(EkranWyjatkow.MOMENT_NIEPRZYPISANY) != null) {
            webView.loadDataWithBaseURL(StartupRetry.ADRES_STRONY_ZASTEPCZEJ, errorPage(EkranWyjatkow.MOMENT_NIEPRZYPISANY),
                "text/html", "UTF-8", null)
        }
    }

    // Wykonuje faktyczne loadUrl i aktualizuje stan deduplikacji.
    private fun loadUrlOnce(cel: String) {
        // Posted retries and service callbacks can arrive after destroy. Loading into a destroyed
        // WebView is skipped.
        if (isDestroyed) return
        val odOstatniego = SystemClock.elapsedRealtime() - lastLoadAt
        // StartupRetry decides from "same URL" and the time since the last load. A repeated
        // set_url or a retry that lands on the target just loaded is then dropped, not reloaded.
        if (StartupRetry.isDuplicateLoad(cel == lastLoadUrl, odOstatniego)) {
                android.util.Log.i("KioskActivity", "Pomijam powtorzone ladowanie: $cel")
            return
        }
        android.util.Log.i("KioskActivity", "Ladowanie celu: $cel")
        // Przejscie na inna strone = nowy obieg pomiaru.
        if (::straz.isInitialized && EkranOffline.innaStrona(lastLoadUrl, cel)) straz.nowaStrona()
        lastLoadUrl = cel
        lastLoadAt = SystemClock.elapsedRealtime()
        // The target is also persisted as config.lastUrl before loading.
        config.lastUrl = cel
        webView.loadUrl(cel)
    }

    private fun scheduleTargetRetry() {
        // Removes any pending retry first, so only one retry is ever queued. Each call then raises
        // the attempt count and so the backoff.
        if (isDestroyed) return
        targetRetryTask?.let { handler.removeCallbacks(it) }
        targetRetryAttempt++
        val delayMs = StartupRetry.backoffMs(targetRetryAttempt)
        android.util.Log.i("KioskActivity", "Ponowienie ladowania celu nr $targetRetryAttempt${delayMs / 1000}")
        // The probe runs on its own thread because the handler lives on the main thread. Success
        // loads the target, failure schedules the next, longer retry.
        val t = Runnable {
            // Sondowanie w watku tla, ladowanie WebView wylacznie na UI
            Thread {
                if (isServerReachable()) {
                    runOnUiThread { loadTarget() }
                } else {
                    runOnUiThread { scheduleTargetRetry() }
                }
            }.start()
        }
        targetRetryTask = t
        handler.postDelayed(t, delayMs)
    }

    private fun cancelTargetRetry() {
        // Also resets the attempt counter, so the backoff starts from the beginning after the next
        // failure.
        targetRetryTask?.let { handler.removeCallbacks(it) }
        targetRetryTask = null
        targetRetryAttempt = 0
    }

    // Zapamietaj URL faktycznie widoczny na ekranie.
    private fun zapiszFaktycznyUrl(url: String?) {
        // StartupRetry.faktycznyUrl returns null for URLs that should not be reported, and then
        // the service value is left unchanged.
        val f = StartupRetry.faktycznyUrl(url, currentLoadFailed) ?: return
        HardwareService.instance?.faktycznyUrl = f
    }

    // Sonda: czy cel (albo /health, gdy celu brak) w ogole odpowiada.
    private fun czyCelOsiagalny(): Boolean {
        // Probes the target itself, or /health when there is none. Any HTTP answer counts as
        // reachable, even an error status, because only reading responseCode is required; timeouts
        // and connection errors give false. Redirects are not followed, so a redirect status also
        // counts. The StrazTresci probes use this.
        val target = targetUrl() ?: "${config.apiUrl.trimEnd('/')}/health"
        return try {
            val conn = java.net.URL(target).openConnection() as HttpURLConnection
            conn.connectTimeout = 3000
            conn.readTimeout = 3000
            conn.requestMethod = "HEAD"
            conn.instanceFollowRedirects = false
            conn.responseCode
            conn.disconnect()
            true
        } catch (e: Exception) { false }
    }

    private fun isServerReachable(): Boolean {
        return try {
            // Stricter than czyCelOsiagalny: only a 2xx from /health counts. A 503, for example,
            // returns false and keeps the kiosk on the waiting page with retries.
            val url = URL("${config.apiUrl.trimEnd('/')}/health")
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 3000
            conn.readTimeout = 3000
            conn.requestMethod = "GET"
            val code = conn.responseCode
            conn.disconnect()
            code in 200..299
        } catch (e: Exception) { false }
    }

    // Pusta lub "?" wartosc biezaca - bierzemy zapamietana.
    private fun live(value: String, zapas: String?): String {
        val v = value.trim()
        return if (v.isBlank() || v == "?") zapas.orEmpty().ifBlank { "?" } else v
    }

    private fun logoWbudowane(): String =
        svgLogaWbudowanego?.let { EkranWyjatkow.adresLogaWbudowanego(it, config.pakietPro) }
            ?: EkranOffline.LOGO_DOMYSLNE

    // Strona wyjatku z buforowanego zestawu ekranow serwera, ze wstawionymi znacznikami.
    private fun stronaWyjatku(moment: String, wstawka: String = ""): String? = try {
        // Takes the screen set cached for the current apiUrl and asks EkranWyjatkow for the page
        // for this moment. If either is missing the result is null, and callers fall back to the
        // built-in page or to the clock alone.
        val komplet = buforEkranuWyjatkow.kompletDla(config.apiUrl)
        val gotowaStrona = komplet?.let { EkranWyjatkow.stronaDoPokazania(it.opis, moment, it.strona(moment)) }
        if (komplet != null && gotowaStrona != null) {
            val plik = komplet.plikLogo()
            // A logo file shipped with the server set wins over the built-in logo.
            val logoAdres = if (plik != null) "file://${plik.absolutePath}" else logoWbudowane()
            val ipLive = getLocalIp()
            val macLive = getMacAddress()
            val domyslne = mapOf(
                EkranWyjatkow.ZNACZNIK_LOGO to logoAdres,
                EkranWyjatkow.ZNACZNIK_IP to live(ipLive, config.lastKnownIp),
                EkranWyjatkow.ZNACZNIK_MAC to live(macLive, config.lastKnownMac),
                EkranWyjatkow.ZNACZNIK_SERIAL to getSerial(),
                EkranWyjatkow.ZNACZNIK_KOD_URZADZENIA to config.deviceCode,
                EkranWyjatkow.ZNACZNIK_ID_URZADZENIA to config.deviceId.toString(),
                EkranWyjatkow.ZNACZNIK_SERWER to config.serverUrl,
                EkranWyjatkow.ZNACZNIK_WERSJA_APLIKACJI to BuildConfig.VERSION_NAME,
            )
            // Placeholders are filled with device and network data, and the extra snippet (the
            // probe script from errorPage) is inserted too.
            EkranWyjatkow.wstawZnaczniki(gotowaStrona, domyslne, wstawka)
        } else {
            null
        }
    } catch (e: Exception) {
        // Any failure while building the page is logged and turned into null, so a broken cached
        // set can never leave the screen blank.
        android.util.Log.w("KioskActivity", "$moment$e)")
        null
    }

    /**
     * Moment of the waiting page currently shown. pokazNieprzypisany uses it to avoid reloading
     * the same page.
     */
    private var pokazanyMoment: String? = null

    // Strona czekania: z zestawu serwera, a gdy go brak - wbudowana strona offline.
    private fun errorPage(moment: String = EkranWyjatkow.momentCzekania(trescOdStartuProcesu)): String {
        naStronieCzekania = true
        pokazanyMoment = moment

        // powrot is the target to return to (empty when unassigned) and zdrowie is the health URL.
        // Both go into the probe script so the page can check the server itself.
        val powrot = targetUrl().orEmpty()
        val zdrowie = "${config.apiUrl.trimEnd('/')}/health"

        // A server-supplied page, with the probe script inserted, is returned first. The code
        // below runs only when no such page is available.
        stronaWyjatku(moment, EkranOffline.skryptSondy(zdrowie, powrot))?.let { return it }

        val logo = LogoPlacowki.dla(this)
        val logoEkran = logo.plikNaEkran(config.logoPlacowkiUrl)
        val logoCiemneEkran = logo.plikCiemnyNaEkran(config.logoCiemneUrl)
        // EkranOffline picks the logo source from the facility logo file, its dark variant and the
        // built-in logo.
        val logoSrc = EkranOffline.zrodloLogo(logoEkran, logoCiemneEkran, logoWbudowane())

        val tlo = EkranOffline.tlo(config.kolorGlowny)
        // The built-in offline page gets branding, the message text, whether to show technical
        // details, live-or-cached network data, identifiers and build info, plus the same return
        // and health URLs.
        return EkranOffline.strona(EkranOffline.DaneStrony(
            logoSrc,
            tlo,
            config.nazwaSystemuDlaEkranu,
            config.hardwareId,
            config.offlineMessage,
            config.offlineShowTechnical,
            live(getLocalIp(), config.lastKnownIp),
            live(getNetmask(), config.lastKnownMask),
            live(getGateway(), config.lastKnownGateway),
            live(getDns(), config.lastKnownDns),
            live(getMacAddress(), config.lastKnownMac),
            getSerial(),
            config.serverUrl,
            config.deviceCode,
            config.deviceId,
            BuildConfig.VERSION_NAME,
            BuildConfig.BUILD_NUMBER,
            powrot,
            zdrowie,
        ))
    }

    // TTS
    private var tts: TextToSpeech? = null

    private fun initTTS() {
        // Initialization is asynchronous. Polish language and a slower speech rate are set only if
        // the engine reports SUCCESS.
        tts = TextToSpeech(this) { status ->
            if (status == TextToSpeech.SUCCESS) {
                tts?.language = Locale("pl", "PL")
                tts?.setSpeechRate(0.85f)
            }
        }
    }

    // ===================== Sunmi QR Scanner =====================

    private lateinit var scanLauncher: ActivityResultLauncher<Intent>
    private var pendingScanCallbackId: String? = null

    private lateinit var ocrLauncher: ActivityResultLauncher<Intent>
    private var pendingOcrCallbackId: String? = null

    private fun resolveScannerIntent(): Intent? {
        // Tries these intent actions in order and returns the first one that some installed
        // activity can handle, or null when none can.
        val candidates = listOf(
            "com.sunmi.scanner.qrscanner",
            "com.summi.scan",
        )
        for (action in candidates) {
            val intent = Intent(action)
            val resolvers = packageManager.queryIntentActivities(intent, 0)
            if (resolvers.isNotEmpty()) return intent
        }
        return null
    }

    private fun handleScanResult(resultCode: Int, data: Intent?) {
        // Results without a pending id are ignored. The id is cleared before the callback is made,
        // so each scan answers exactly once.
        val callbackId = pendingScanCallbackId ?: return
        pendingScanCallbackId = null
        if (resultCode != RESULT_OK || data == null) {
            invokeScanCallback(callbackId, false, null, "cancelled")
            return
        }
        @Suppress("UNCHECKED_CAST")
        val bundleData = try {
            // The scanner returns a serialized list. Any cast or read failure is treated as no
            // data.
            data.getSerializableExtra("data") as? ArrayList<Any>
        } catch (_: Exception) { null }
        // Only the first entry is used, and it is read as a map with VALUE and TYPE keys.
        val first = bundleData?.firstOrNull() as? java.util.HashMap<String, Any?>
        if (first == null) {
            invokeScanCallback(callbackId, false, null, "no_data")
            return
        }
        val value = first["VALUE"]?.toString()
        val type = first["TYPE"]?.toString() ?: "unknown"
        // The page receives the error reason in the type slot: "cancelled", "no_data" or "empty".
        // On success it receives the code type, or "unknown".
        if (value.isNullOrBlank()) {
            invokeScanCallback(callbackId, false, null, "empty")
        } else {
            invokeScanCallback(callbackId, true, value, type)
        }
    }

    private fun invokeScanCallback(callbackId: String, success: Boolean, value: String?, type: String?) {
        // Values are JSON-quoted so they are valid string literals. The typeof check makes a
        // callback the page has already removed a no-op.
        val js = """
            if (window.AndroidCallback && typeof window.AndroidCallback['$callbackId'] === 'function') {
                window.AndroidCallback['$callbackId']($success, ${org.json.JSONObject.quote(value ?: "")}, ${org.json.JSONObject.quote(type ?: "")}); }""".trimIndent()
        runOnUiThread {
            if (::webView.isInitialized) webView.evaluateJavascript(js, null)
        }
    }

    // ===================== ID Card OCR =====================

    private fun handleOcrResult(resultCode: Int, data: Intent?) {
        val callbackId = pendingOcrCallbackId ?: return
        pendingOcrCallbackId = null
        if (resultCode != RESULT_OK || data == null) {
            invokeOcrCallback(callbackId, false, null, null)
            return
        }
        val pesel = data.getStringExtra("pesel")
        val raw = data.getStringExtra("raw_text")
        // Success means a non-blank pesel extra. raw_text is passed on either way.
        val success = !pesel.isNullOrBlank()
        invokeOcrCallback(callbackId, success, pesel, raw)
    }

    private fun invokeOcrCallback(callbackId: String, success: Boolean, pesel: String?, raw: String?) {
        val js = """
            if (window.AndroidCallback && typeof window.AndroidCallback['$callbackId'] === 'function') {
                window.AndroidCallback['$callbackId']($success, ${org.json.JSONObject.quote(pesel ?: "")}, ${org.json.JSONObject.quote(raw ?: "")}); }""".trimIndent()
        runOnUiThread {
            if (::webView.isInitialized) webView.evaluateJavascript(js, null)
        }
    }

    // Adres MAC z /sys/class/net.
    private fun getMacAddress(): String {
        // Reads the sysfs address files in the order eth0, wlan0, wlan1. Empty files and all-zero
        // addresses are skipped, and "?" is returned when none qualifies.
        for (iface in listOf("eth0", "wlan0", "wlan1")) {
            try {
                val addr = File("/sys/class/net/$iface/address").readText().trim()
                if (addr.isNotEmpty() && addr != "00:00:00:00:00:00") return addr
            } catch (_: Exception) {}
        }
        return "?"
    }

    // Numer seryjny z getprop.
    private fun getSerial(): String = try {
        // Runs getprop and always destroys the child process. Blank output or any failure gives
        // "?".
        Runtime.getRuntime().exec(arrayOf("getprop", "ro.serialno")).let { p ->
            try { p.inputStream.bufferedReader().readText() } finally { p.destroy() }
        }.trim().ifBlank { "?" }
    } catch (_: Exception) {
        "?"
    }

    // Pierwszy adres IPv4 z dlugoscia prefiksu, np. "a.b.c.d/24".
    private fun getLocalIpWithPrefix(): String {
        try {
            for (networkInterface in NetworkInterface.getNetworkInterfaces()) {
                if (!networkInterface.isUp || networkInterface.isLoopback) continue
                for (interfaceAddress in networkInterface.interfaceAddresses) {
                    val addr = interfaceAddress.address
                    if (!addr.isLoopbackAddress && addr is Inet4Address) {
                        return "${addr.hostAddress}/${interfaceAddress.networkPrefixLength.toInt()}"
                    }
                }
            }
        } catch (_: Exception) {}
        return "?"
    }

    // Dlugosc prefiksu -> maska w zapisie kropkowym.
    private fun prefixToMask(prefix: Int): String {
        if (prefix !in 0..32) return "?"
        // For prefix 24, -1 shl 8 leaves the low byte zero, and the four bytes print as
        // 255.255.255.0. Values outside 0..32 give "?".
        val mask = -1 shl (32 - prefix)
        return "${(mask shr 24) and 0xFF}.${(mask shr 16) and 0xFF}.${(mask shr 8) and 0xFF}.${mask and 0xFF}"
    }

    private fun getNetmask(): String {
        try {
            for (networkInterface in NetworkInterface.getNetworkInterfaces()) {
                if (!networkInterface.isUp || networkInterface.isLoopback) continue
                for (interfaceAddress in networkInterface.interfaceAddresses) {
                    if (interfaceAddress.address is Inet4Address && !interfaceAddress.address.isLoopbackAddress) {
                        // Uses the prefix of the first non-loopback IPv4 address on an interface
                        // that is up.
                        return prefixToMask(interfaceAddress.networkPrefixLength.toInt())
                    }
                }
            }
        } catch (_: Exception) {}
        return "?"
    }

    private fun getDns(): String {
        return try {
            // Reads the first DNS server from system properties, and gives "?" when it is blank or
            // cannot be read.
            val proc = Runtime.getRuntime().exec(arrayOf("getprop", "net.dns1"))
            val dns = try { proc.inputStream.bufferedReader().readText().trim() } finally { proc.destroy() }
            dns.ifBlank { "?" }
        } catch (_: Exception) { "?" }
    }

    private fun getGateway(): String {
        // Primary: ConnectivityManager LinkProperties.
        try {
            val cm = getSystemService(android.content.Context.CONNECTIVITY_SERVICE)
                as android.net.ConnectivityManager
            val active = cm.activeNetwork
            if (active != null) {
                val link = cm.getLinkProperties(active)
                if (link != null) {
                    // default route
                    for (route in link.routes) {
                        // The default route's gateway is preferred. The loop below accepts any
                        // route with a non-zero gateway, IPv6 "::" excluded.
                        if (route.isDefaultRoute && route.gateway != null) {
                            val gw = route.gateway?.hostAddress
                            if (gw != null && gw != "0.0.0.0") return gw
                        }
                    }
                    // Fallback: pierwsze niezerowe gateway
                    for (route in link.routes) {
                        if (route.gateway != null) {
                            val gw = route.gateway?.hostAddress
                            if (gw != null && gw != "0.0.0.0" && gw != "::") return gw
                        }
                    }
                }
            }
        } catch (_: Exception) {}

        // Fallback: /proc/net/route - wiersz z Destination 00000000,
        // gateway w kolumnie 2 jako hex little-endian.
        try {
            val plik = java.io.File("/proc/net/route")
            plik.readLines().drop(1).forEach { wiersz ->  // drop(1) = header
                val kolumny = wiersz.split(Regex("\\s+"))
                if (kolumny.size >= 3 && kolumny[1] == "00000000") {
                    // kolumny[2] = gateway as 8 hex chars, little-endian
                    val gwHex = kolumny[2]
                    if (gwHex.length == 8) {
                        val g1 = gwHex.substring(6, 8).toInt(16)
                        val g2 = gwHex.substring(4, 6).toInt(16)
                        val g3 = gwHex.substring(2, 4).toInt(16)
                        val g4 = gwHex.substring(0, 2).toInt(16)
                        val gateway = "$g1.$g2.$g3.$g4"
                        if (gateway != "0.0.0.0") return gateway
                    }
                }
            }
        } catch (_: Exception) {}

        return "?"
    }

    // Zapisz biezacy snapshot sieci (IP/maska/brama/DNS/MAC) w AppConfig.
    private fun cacheNetworkInfo() {
        // A reading replaces the stored value only if it is real. A "?" never overwrites a
        // last-known value.
        getLocalIp().takeIf { it.isNotBlank() && it != "?" }?.let { config.lastKnownIp = it }
        getNetmask().takeIf { it.isNotBlank() && it != "?" }?.let { config.lastKnownMask = it }
        getGateway().takeIf { it.isNotBlank() && it != "?" }?.let { config.lastKnownGateway = it }
        getDns().takeIf { it.isNotBlank() && it != "?" }?.let { config.lastKnownDns = it }
        getMacAddress().takeIf { it.isNotBlank() && it != "?" }?.let { config.lastKnownMac = it }
    }

    private fun registerNetworkCallback() {
        // Ekran offline po utracie sieci, ponowne ladowanie celu po powrocie.
        try {
            val cm = getSystemService(android.content.Context.CONNECTIVITY_SERVICE)
                as android.net.ConnectivityManager
            // Only networks with internet capability trigger these callbacks.
            val req = android.net.NetworkRequest.Builder()
                .addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            val cb = object : android.net.ConnectivityManager.NetworkCallback() {
                override fun onLost(network: android.net.Network) {
                    // Telling StrazTresci about the loss comes first. The waiting page replaces
                    // the screen only if StrazTresci reports no content on it.
                    runOnUiThread {
                        straz.siec(false)
                        // Strona zastepcza tylko gdy na ekranie nie ma tresci.
                        if (EkranOffline.stronaZastepczaPrzyUtracieSieci(straz.trescNaEkranie(System.currentTimeMillis()))) {
                            android.util.Log.w("KioskActivity", "Sieć utracona - pokazuję offline screen")
                            webView.loadDataWithBaseURL(StartupRetry.ADRES_STRONY_ZASTEPCZEJ, errorPage(), "text/html", "UTF-8", null)
                        } else {
                            android.util.Log.w("KioskActivity", "Sieć utracona - treść zostaje na ekranie")
                        }
                    }
                }
                // Refreshes the network snapshot and starts a numbered probe. The number from
                // nowaSonda goes back with the result so StrazTresci can match it to this probe.
                override fun onAvailable(network: android.net.Network) {
                    android.util.Log.i("KioskActivity", "Sieć przywrócona - probe serwera")
                    cacheNetworkInfo()
                    runOnUiThread {
                        val nr = straz.nowaSonda()
                        thread {
                            val osiagalny = czyCelOsiagalny()
                            runOnUiThread { straz.wynikSondy(nr, osiagalny) }
                        }
                    }
                    thread {
                        // Runs on its own thread because both ping helpers block. It reads the
                        // @Volatile flags to decide whether a reload is needed at all; if the
                        // server is still down, the waiting page and retry loop take over.
                        val ladowac = EkranOffline.ladujCelPoPowrocieSieci(naStronieCzekania, currentLoadFailed)
                        if (!ladowac) {
                            android.util.Log.i("KioskActivity", "Sieć przywrócona - treść zostaje, strona wznowi się sama")
                        } else if (isServerReachable()) {
                            runOnUiThread { loadTarget() }
                        } else {
                            runOnUiThread {
                                webView.loadDataWithBaseURL(StartupRetry.ADRES_STRONY_ZASTEPCZEJ, errorPage(), "text/html", "UTF-8", null)
                                scheduleTargetRetry()
                            }
                        }
                    }
                }
                // Address or route changes refresh the cached snapshot, so later waiting pages
                // show current data.
                override fun onLinkPropertiesChanged(network: android.net.Network, lp: android.net.LinkProperties) {
                    cacheNetworkInfo()
                }
            }
            cm.registerNetworkCallback(req, cb)
            networkCallback = cb
        } catch (e: Exception) {
            android.util.Log.w("KioskActivity", "Cannot register network callback: ${e.message}")
        }
    }

    private fun getLocalIp(): String {
        try {
            NetworkInterface.getNetworkInterfaces()?.toList()?.forEach { iface ->
                if (iface.isUp && !iface.isLoopback) {
                    iface.inetAddresses?.toList()?.forEach { addr ->
                        if (!addr.isLoopbackAddress && addr is Inet4Address) {
                            // Returns the first IPv4 address of the first up, non-loopback
                            // interface, in the order the system lists them.
                            return addr.hostAddress ?: "?"
                        }
                    }
                }
            }
        } catch (_: Exception) {}
        return "?"
    }

    private fun updateBrandingVisibility() {
        watermark?.visibility = if (config.brandingRequired)
            android.view.View.VISIBLE else android.view.View.GONE
    }

    // ===================== Touch Lock/Unlock =====================

    private fun updateTouchGuard() {
        // Touch guard wyłączony
        touchGuard.visibility = android.view.View.GONE
    }

    private fun unlockTouch(durationMs: Long = 30_000) {
        // Touch guard wyłączony — brak blokady dotyku
    }

    private fun lockTouch() {
        // Touch guard wyłączony — brak blokady dotyku
    }

    /**
     * Coordinates are in pixels and are judged against the full display size. NIC means the tap is
     * not part of the service gesture.
     */
    private fun obsluzGest(event: MotionEvent) {
        val m = resources.displayMetrics
        when (gest.dotkniecie(
            event.x, event.y, m.widthPixels, m.heightPixels,
            System.currentTimeMillis(),
        )) {
            GestSerwisowy.Wynik.PIN -> showPinDialog()
            GestSerwisowy.Wynik.NIC -> {}
        }
    }

    private fun showPinDialog() {
        // An active PIN lockout shows its message instead of the input dialog.
        val l = config.blokadaPinuDo(System.currentTimeMillis())
        if (l != null) {
            pokazBlokadePinu(l)
            return
        }
        val input = EditText(this).apply {
            hint = "PIN"
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            setPadding(40, 20, 40, 20)
        }
        AlertDialog.Builder(this)
            .setTitle("Dostęp do konfiguracji")
            .setView(input)
            .setPositiveButton("OK") { _, _ ->
                when (val wynik = config.sprawdzPin(input.text.toString(), System.currentTimeMillis())) {
                    is BlokadaPinu.Wynik.Ok -> {
                        lockTouch()
                        startActivity(Intent(this, SetupActivity::class.java))
                    }
                    is BlokadaPinu.Wynik.Zly ->
                        Toast.makeText(this, "Nieprawidłowy PIN. Zostało prób: ${wynik.zostalo}", Toast.LENGTH_LONG).show()
                    is BlokadaPinu.Wynik.Zablokowany -> pokazBlokadePinu(wynik.doMs)
                }
            }
            .setNegativeButton("Anuluj", null)
            .show()
    }

    private fun pokazBlokadePinu(doMs: Long) {
        AlertDialog.Builder(this)
            .setTitle("Dostęp do konfiguracji")
            .setMessage("Za dużo błędnych prób PIN-u. Spróbuj ponownie o ${BlokadaPinu.godzina(doMs)}.")
            .setPositiveButton("OK", null)
            .show()
    }

    @Suppress("DEPRECATION")
    private fun hideSystemUI() {
        // Android 11+ uses the insets controller. Bars that are swiped in show only briefly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+: nowe API
            val controller = window.insetsController
            controller?.let {
                it.hide(android.view.WindowInsets.Type.systemBars())
                it.systemBarsBehavior = android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
            // Ukryj paski ponownie, gdy tylko sie pojawia.
            window.decorView.setOnApplyWindowInsetsListener { v, insets ->
                val bars = insets.isVisible(android.view.WindowInsets.Type.statusBars()) ||
                    insets.isVisible(android.view.WindowInsets.Type.navigationBars())
                if (bars) {
                    // Whenever the status or navigation bar becomes visible, it is hidden again
                    // 500 ms later.
                    handler.postDelayed({ hideSystemUI() }, 500)
                }
                v.onApplyWindowInsets(insets)
            }
        } else {
            // Legacy fallback
            window.decorView.systemUiVisibility = (
                android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                android.view.View.SYSTEM_UI_FLAG_FULLSCREEN or
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            )
        }
    }

    // Wylacza gesty systemowe przy gornej i dolnej krawedzi ekranu.
    private fun applyGestureExclusion(root: android.view.ViewGroup) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        // Posted so the root has its measured size. With zero size it gives up, and nothing is
        // excluded.
        root.post {
            val w = root.width
            val h = root.height
            if (w <= 0 || h <= 0) return@post
            // Strips 100 dp high at the top and bottom edges are excluded from system gestures.
            val margin = (100 * resources.displayMetrics.density).toInt()
            root.systemGestureExclusionRects = listOf(
                android.graphics.Rect(0, 0, w, margin),
                android.graphics.Rect(0, h - margin, w, h),
            )
        }
    }

    private fun tryEnterLockTaskMode() {
        // Bez Device Owner lock task jest pomijany (tryb lite).
        if (!Capabilities.isDeviceOwner(this)) {
            android.util.Log.i("KioskActivity", "Lock task pominięty: tryb lite (brak Device Owner)")
            return
        }
        try {
            val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            // As device owner it allows only this package in lock task, closes exit routes,
            // applies device restrictions and sets itself as the home screen, all before starting
            // lock task.
            if (dpm.isDeviceOwnerApp(packageName)) {
                val admin = QueueDeviceAdminReceiver.componentName(this)
                dpm.setLockTaskPackages(admin, arrayOf(packageName))
                QueueDeviceAdminReceiver.zamknijDrogiWyjscia(dpm, admin)
                BlokadyUrzadzenia.zaloz(this, dpm, admin)
                QueueDeviceAdminReceiver.ustawEkranDomowy(this)
            }
            // startLockTask runs only when the system permits it for this package; otherwise the
            // attempt is just logged.
            if (dpm.isLockTaskPermitted(packageName)) {
                startLockTask()
                android.util.Log.i("KioskActivity", "Lock task mode włączony")
            } else {
                android.util.Log.i("KioskActivity", "Lock task niedostępny: app nie jest Device Owner ani na liście whitelist")
            }
        } catch (e: Exception) {
            android.util.Log.w("KioskActivity", "Lock task error: ${e.message}")
        }
    }

    // Odpowiedz z bufora mediow albo null - wtedy zasob idzie normalnie przez siec.
    private fun zBuforaMediow(request: WebResourceRequest?): WebResourceResponse? {
        // Only GET requests for URLs that BuforMediow names (relative to apiUrl) are considered. A
        // Range header is found case-insensitively and passed along, so seeking in media works
        // from the cache.
        request ?: return null
        val url = request.url?.toString() ?: return null
        if (request.method != "GET") return null
        val nazwa = buforMediow.nazwaDla(url, config.apiUrl) ?: return null
        val zakres = request.requestHeaders.entries
            .firstOrNull { it.key.equals("Range", ignoreCase = true) }?.value

        buforMediow.odpowiedz(nazwa, zakres)?.let { o ->
            android.util.Log.d("BuforMediow", "$nazwa${o.status} ${zakres ?: ""}")
            return WebResourceResponse(o.typ, null, o.status, o.powod, o.naglowki, o.tresc)
        }

        // Brak w buforze - pobierz w tle na kolejne odtworzenia.
        pobierzDoBufora(url, nazwa)
        return null
    }

    // Pobranie zasobu do bufora mediow w tle.
    private fun pobierzDoBufora(url: String, nazwa: String) {
        // BuforMediow.pobierzWTle runs this download for the given name. Only a 200 response is
        // written; zapisz gets the declared length and reports whether the whole file was stored.
        buforMediow.pobierzWTle(nazwa) {
            try {
                val polaczenie = java.net.URL(url).openConnection() as java.net.HttpURLConnection
                polaczenie.connectTimeout = 15_000
                polaczenie.readTimeout = 60_000
                try {
                    if (polaczenie.responseCode == 200) {
                        val wPelni = polaczenie.inputStream.use { strumien ->
                            buforMediow.zapisz(nazwa, polaczenie.contentLengthLong, strumien)
                        }
                        android.util.Log.i("BuforMediow", "$nazwa: ${if (wPelni) "w buforze" else "pominięty"}")
                    }
                } finally {
                    polaczenie.disconnect()
                }
            } catch (e: Exception) {
                android.util.Log.w("BuforMediow", "$nazwa: ${e.message}")
            }
        }
    }

    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        // A new intent, such as a home press delivered to this activity, re-enters lock task.
        tryEnterLockTaskMode()
    }

    // Klawisze glosnosci zablokowane przy Device Owner.
    override fun dispatchKeyEvent(event: android.view.KeyEvent): Boolean {
        when (event.keyCode) {
            android.view.KeyEvent.KEYCODE_VOLUME_UP,
            android.view.KeyEvent.KEYCODE_VOLUME_DOWN,
            android.view.KeyEvent.KEYCODE_VOLUME_MUTE -> {
                // Volume keys are consumed only when the app is device owner; otherwise they
                // behave normally.
                if (Capabilities.isDeviceOwner(this)) return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Regaining focus after a dialog or a system overlay hides the bars again.
        if (hasFocus) hideSystemUI()
    }

    // Obecna jasnosc ekranu albo -1.
    private fun biezacaJasnosc(): Int = try {
        android.provider.Settings.System.getInt(contentResolver, android.provider.Settings.System.SCREEN_BRIGHTNESS)
    } catch (_: Exception) {
        -1
    }

    /**
     * Off saves brightness and music volume, covers the screen, sets manual brightness 1, mutes,
     * pauses the WebView and its global timers, sleeps the screen and cuts the backlight. On
     * reverses these steps. The backlight write runs on a worker thread because su can block for
     * up to 3 s.
     */
    private fun applyScreenPower(turnOff: Boolean) {
        val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (turnOff) {
            // Defaults to 128 if the setting is absent, and to -1 if it cannot be read.
            savedBrightness = try {
                android.provider.Settings.System.getInt(
                    contentResolver, android.provider.Settings.System.SCREEN_BRIGHTNESS, 128,
                )
            } catch (_: Exception) {
                -1
            }
            savedVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC)

            // Czarna warstwa
            blackOverlay.visibility = android.view.View.VISIBLE

            // Jasnosc na minimum
            try {
                BlokadyUrzadzenia.zmienJasnosc(this) {
                    android.provider.Settings.System.putInt(
                        contentResolver, android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
                        android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                    )
                    android.provider.Settings.System.putInt(
                        contentResolver, android.provider.Settings.System.SCREEN_BRIGHTNESS, 1,
                    )
                }
            } catch (_: Exception) {}

            // Wycisz
            am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)

            // Wstrzymaj WebView
            try { webView.onPause() } catch (_: Exception) {}
            try { webView.pauseTimers() } catch (_: Exception) {}
            UspienieEkranu.uspij(this)

            thread { setBacklightPower(false) }
        } else {
            UspienieEkranu.obudz(this)
            thread { setBacklightPower(true) }

            blackOverlay.visibility = android.view.View.GONE

            try { webView.resumeTimers() } catch (_: Exception) {}
            try { webView.onResume() } catch (_: Exception) {}

            // Bez zapamietanej jasnosci i przy bardzo ciemnym ekranie - 128.
            if (savedBrightness < 0 && biezacaJasnosc() < 16) savedBrightness = 128

            // Przywroc jasnosc
            if (savedBrightness >= 0) {
                // The restored value is at least 25, so a saved 10 comes back as 25. With nothing
                // saved and the current brightness below 16, 128 is used instead.
                try {
                    BlokadyUrzadzenia.zmienJasnosc(this) {
                        android.provider.Settings.System.putInt(
                            contentResolver, android.provider.Settings.System.SCREEN_BRIGHTNESS,
                            savedBrightness.coerceAtLeast(25),
                        )
                    }
                } catch (_: Exception) {}
            }
            // Przywroc glosnosc
            if (savedVolume >= 0) am.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0)
        }
    }

    // Wlacza/wylacza podswietlenie przez bl_power.
    private fun setBacklightPower(on: Boolean) {
        // Writes "0" to turn the backlight on and "4" to turn it off, through su. A process that
        // doesn't finish within 3 s is destroyed.
        val wartosc = if (on) "0" else "4"
        try {
            val proc = ProcessBuilder("su", "-c", "echo $wartosc > /sys/class/backlight/backlight/bl_power")
                .redirectErrorStream(true)
                .start()
            val zakonczyl = proc.waitFor(3, java.util.concurrent.TimeUnit.SECONDS)
            if (!zakonczyl) {
                proc.destroy()
                android.util.Log.w("KioskActivity", "setBacklightPower($on): su timeout")
            } else {
                android.util.Log.i("KioskActivity", "setBacklightPower($on${proc.exitValue()}")
            }
        } catch (e: Exception) {
            android.util.Log.w("KioskActivity", "setBacklightPower($on) failed: ${e.message}")
        }
    }

    // Cykliczny tik strazy tresci co OKRES_TIKU_MS.
    private fun uruchomZegarStrazy() {
        // Removes any earlier tick before scheduling, so calling this again never runs two loops.
        tikTask?.let { handler.removeCallbacks(it) }
        val zadanie = object : Runnable {
            override fun run() {
                try {
                    val usluga = HardwareService.instance
                    // StrazTresci is silent while the screen is blanked, while the service waits
                    // for the server, or while a waiting page is up. In that case the screensaver
                    // is hidden and StrazTresci is frozen.
                    val strazMilczy = EkranOffline.strazMilczy(
                        usluga?.ekranWygaszony == true,
                        usluga?.czekaNaSerwer == true,
                        naStronieCzekania,
                    )
                    if (!strazMilczy) {
                        val teraz = System.currentTimeMillis()
                        // EkranOffline decides from StrazTresci's silence time, its repair level
                        // and the time since the last probe. A probe started here records its
                        // time, so probes are spaced out.
                        if (EkranOffline.sprawdzSiec(straz.ciszaMs(teraz), straz.szczebelNaprawy(), teraz - ostatniaProbaSieci)) {
                            ostatniaProbaSieci = teraz
                            val nr = straz.nowaSonda()
                            thread {
                                val osiagalny = czyCelOsiagalny()
                                runOnUiThread { straz.wynikSondy(nr, osiagalny) }
                            }
                        }
                        // Outside silence, each tick lets StrazTresci judge the screen and carries
                        // out its decision.
                        wykonajDecyzje(straz.tik(teraz))
                        return
                    }
                    pokazWygaszacz(false)
                    straz.zamrozNaCzasWygaszenia(System.currentTimeMillis())
                } catch (e: Exception) {
                    Log.w("KioskActivity", "Straz tresci: $e")
                } finally {
                    // Reposted in finally, so an exception in one tick never stops the loop.
                    handler.postDelayed(this, OKRES_TIKU_MS)
                }
            }
        }
        tikTask = zadanie
        handler.postDelayed(zadanie, OKRES_TIKU_MS)
    }

    private fun wykonajDecyzje(d: Decyzja) {
        // The screensaver follows the decided state, and the lowercase state name is published to
        // the service.
        pokazWygaszacz(d.stan == StanEkranu.WYGASZACZ)
        HardwareService.instance?.stanTresci = d.stan.name.lowercase()

        when (d.naprawa) {
            Naprawa.ZADNA -> {}
            Naprawa.PRZELADUJ -> {
                // EkranOffline chooses the reload URL from the target. null means reload the
                // current page.
                val cel = EkranOffline.adresPrzeladowania(targetUrl())
                android.util.Log.i("KioskActivity", "Straz tresci: przeladowanie strony ${cel ?: "(biezacy adres)"}")
                if (cel == null) {
                    webView.reload()
                } else {
                    // The dedupe state is set directly and loadUrl is called without loadUrlOnce,
                    // so a repair reload is never swallowed as a duplicate.
                    lastLoadUrl = cel
                    lastLoadAt = android.os.SystemClock.elapsedRealtime()
                    webView.loadUrl(cel)
                }
            }
            Naprawa.ODBUDUJ_WEBVIEW -> {
                android.util.Log.w("KioskActivity", "Straz tresci: odbudowa widoku")
                // recreate() builds a fresh activity and WebView in the same process, so the
                // process-wide content flag is kept.
                recreate()
            }
            Naprawa.RESTART_PROCESU -> restartProcesu()
        }
    }

    // Wygaszacz z zegarem i znacznikiem ostatniej tresci.
    private fun pokazWygaszacz(pokaz: Boolean) {
        // The clock and marker are refreshed on every call while shown, so the HH:mm stays current
        // from tick to tick. The quiet page is built only when the layer first turns visible.
        val w = wygaszacz ?: return
        if (pokaz) {
            val teraz = java.util.Date()
            wygaszaczZegar?.text =
                java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(teraz)
            wygaszaczZnacznik?.text = "ostatnia tresc $ostatniaTrescO"
            if (w.visibility != android.view.View.VISIBLE) {
                pokazStroneCiszy(w)
                w.visibility = android.view.View.VISIBLE
            }
        } else if (w.visibility != android.view.View.GONE) {
            w.visibility = android.view.View.GONE
            zdejmijStroneCiszy()
        }
    }

    // Strona ciszy z zestawu serwera w osobnym WebView pod zegarem.
    private fun pokazStroneCiszy(w: FrameLayout) {
        // Any earlier quiet page is destroyed first, so at most one exists.
        zdejmijStroneCiszy()
        // Bez strony w zestawie wygaszacz pokazuje sam zegar.
        val html = stronaWyjatku(EkranWyjatkow.MOMENT_CISZA_TRESCI) ?: return
        val strona = try {
            // dispatchTouchEvent returns false, so this WebView never takes touches.
            object : WebView(this) {
                // Dotyk przechodzi pod spod.
                override fun dispatchTouchEvent(event: MotionEvent?): Boolean = false
            }
        } catch (e: Exception) {
            android.util.Log.w("KioskActivity", "$e)")
            return
        }
        strona.settings.javaScriptEnabled = true
        strona.settings.allowFileAccess = true
        strona.setBackgroundColor(0)
        strona.isClickable = false
        strona.isFocusable = false
        strona.webViewClient = object : WebViewClient() {
            override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
                // A crashed renderer removes the page only if it is still the current one. A page
                // that was already replaced is not touched again.
                if (wygaszaczStrona === strona) zdejmijStroneCiszy()
                return true
            }
        }
        strona.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null)
        // Index 1 puts the page after the clock (index 0) and before the marker in the layer's
        // drawing order.
        w.addView(strona, 1, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        wygaszaczStrona = strona
    }

    // Usuwa i niszczy WebView strony ciszy.
    internal fun zdejmijStroneCiszy() {
        // Cleared before teardown, so a second call, or a call from the render-crash handler,
        // finds nothing to do.
        val strona = wygaszaczStrona ?: return
        wygaszaczStrona = null
        try {
            (strona.parent as? ViewGroup)?.removeView(strona)
            strona.stopLoading()
            strona.destroy()
        } catch (_: Exception) {}
    }

    // Samo-restart: zaplanuj ponowne uruchomienie za 2 s, potem zakoncz proces.
    private fun restartProcesu() {
        android.util.Log.w("KioskActivity", "Straz tresci: restart procesu")
        try {
            // NEW_TASK with CLEAR_TASK starts the kiosk in a fresh task. FLAG_CANCEL_CURRENT
            // replaces any earlier pending restart with the same request code.
            val intent = Intent(this, KioskActivity::class.java)
            intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK,
            )
            val pi = android.app.PendingIntent.getActivity(
                this, 0, intent,
                android.app.PendingIntent.FLAG_CANCEL_CURRENT or
                    android.app.PendingIntent.FLAG_IMMUTABLE,
            )
            val am = getSystemService(Context.ALARM_SERVICE) as android.app.AlarmManager
            // The exact alarm fires 2 s later even in idle mode and relaunches the activity after
            // this process exits.
            am.setExactAndAllowWhileIdle(
                android.app.AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + 2000,
                pi,
            )
        } catch (e: Exception) {
            // Bez zaplanowanego powrotu nie restartujemy.
            android.util.Log.w("KioskActivity", "Straz tresci: nie zaplanowalem powrotu, NIE restartuje: $e")
            // If no relaunch could be scheduled, StrazTresci steps its repair level back and the
            // process stays alive.
            straz.cofnijSzczebel()
            return
        }
        // All activities of the task finish before the process exits with status 0.
        finishAffinity()
        exitProcess(0)
    }

    override fun onDestroy() {
        // Ticks and retries are cancelled first, and then every remaining handler message, so no
        // posted work can touch the destroyed WebView.
        tikTask?.let { handler.removeCallbacks(it) }
        cancelTargetRetry()
        handler.removeCallbacksAndMessages(null)
        networkCallback?.let {
            try {
                val cm = getSystemService(android.content.Context.CONNECTIVITY_SERVICE)
                    as android.net.ConnectivityManager
                cm.unregisterNetworkCallback(it)
            } catch (_: Exception) {}
        }
        networkCallback = null
        // Serwis żyje dłużej: bez tego jego polecenia trafiałyby do zniszczonej aktywności.
        HardwareService.instance?.takeIf { it.onSetUrl === podpietySetUrl }?.apply {
            onSetUrl = null; onReload = null; onScreenshot = null; onScreenPower = null
            onConnectivityChanged = null; onBrandingChanged = null; onZwolnione = null
        }
        tts?.stop()
        tts?.shutdown()
        tts = null
        // The quiet-page WebView is destroyed before the main one.
        zdejmijStroneCiszy()
        // Stop WebView before destroy to prevent media continuing
        if (::webView.isInitialized) {
            webView.stopLoading()
            webView.loadUrl("about:blank")
            webView.destroy()
        }
        super.onDestroy()
    }

    // Back button disabled.
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Disabled - no exit from kiosk
    }

    /**
     * WebView calls these methods on its own background thread, not on the main thread. Anything
     * that touches views or the StrazTresci state hops over with runOnUiThread.
     */
    inner class WebBridge {

        @JavascriptInterface
        fun getDeviceId(): Int = config.deviceId

        @JavascriptInterface
        fun getDeviceCode(): String = config.deviceCode

        @JavascriptInterface
        fun getDeviceType(): String = config.deviceType

        @JavascriptInterface
        fun isTouchLocked(): Boolean = touchLocked

        // Strona zglasza, ze narysowala tresc.
        @JavascriptInterface
        fun narysowalem(zajecia: Boolean) {
            // The draw time is taken on the bridge thread, before the hop to the main thread.
            // StrazTresci then gets the report and is asked for a decision at once, without
            // waiting for the next tick.
            val teraz = System.currentTimeMillis()
            runOnUiThread {
                ostatniaTrescO = java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault())
                    .format(java.util.Date(teraz))
                straz.narysowano(zajecia, teraz)
                wykonajDecyzje(straz.tik(teraz))
            }
        }

        @JavascriptInterface
        fun setUrl(url: String) {
            // Only http and https URLs are accepted. This goes straight to loadUrl, bypassing
            // loadUrlOnce and its dedupe state.
            if (!adresSieciowy(url)) return
            runOnUiThread { webView.loadUrl(url) }
        }

        private fun adresSieciowy(url: String): Boolean {
            val schemat = android.net.Uri.parse(url.trim()).scheme?.lowercase(Locale.ROOT)
            return schemat == "http" || schemat == "https"
        }

        @JavascriptInterface
        fun reload() {
            runOnUiThread { webView.reload() }
        }

        @JavascriptInterface
        fun setVolume(level: Float) {
            val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            // level scales the maximum music volume and is truncated: with a maximum of 15 and a
            // level of 0.5 the volume becomes 7.
            am.setStreamVolume(AudioManager.STREAM_MUSIC, (max * level).toInt(), 0)
        }

        @JavascriptInterface
        fun speak(text: String) {
            // QUEUE_FLUSH cuts off anything still being spoken. The utterance id is made unique by
            // the current millisecond.
            tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "call_${System.currentTimeMillis()}")
        }

        @JavascriptInterface
        fun hasTTS(): Boolean = tts != null

        // ===================== Sunmi QR Scanner =====================

        @JavascriptInterface
        fun hasScanner(): Boolean = resolveScannerIntent() != null

        // Wywoluje skaner Sunmi; wynik do JS przez
        // window.AndroidCallback[callbackId](success, value, type).
        @JavascriptInterface
        fun scanCode(callbackId: String) {
            // Only one scan can be pending: a second call replaces the stored callback id. With no
            // scanner installed the page is told "no_scanner" at once.
            runOnUiThread {
                val intent = resolveScannerIntent()
                if (intent == null) {
                    invokeScanCallback(callbackId, false, null, "no_scanner")
                    return@runOnUiThread
                }
                // Konfiguracja Sunmi scanner - co skanowac.
                intent.putExtra("PLAY_SOUND", true)
                intent.putExtra("PLAY_VIBRATE", false)
                intent.putExtra("IDENTIFY_MORE_CODE", false)
                intent.putExtra("IS_SHOW_SETTING", false)
                intent.putExtra("IS_SHOW_ALBUM", false)
                intent.putExtra("IDENTIFY_INVERSE", true)
                intent.putExtra("IS_QR_CODE_ENABLE", true)
                intent.putExtra("IS_PDF417_ENABLE", true)
                intent.putExtra("IS_DATA_MATRIX_ENABLE", true)
                intent.putExtra("IS_AZTEC_ENABLE", true)
                intent.putExtra("IS_EAN_8_ENABLE", true)
                intent.putExtra("IS_EAN_13_ENABLE", true)
                intent.putExtra("IS_CODE_128_ENABLE", true)
                intent.putExtra("IS_CODE_39_ENABLE", true)
                intent.putExtra("IS_CODE_93_ENABLE", true)

                // The id is stored before launching. If the launch throws it is cleared again and
                // "launch_error" is reported.
                pendingScanCallbackId = callbackId
                try {
                    scanLauncher.launch(intent)
                } catch (e: Exception) {
                    pendingScanCallbackId = null
                    invokeScanCallback(callbackId, false, null, "launch_error")
                }
            }
        }

        // ===================== Consultation =====================

        /**
         * Otwiera natywna ConsultationActivity z WebView na podanym URL konsultacji.
         */
        @JavascriptInterface
        fun openConsultation(url: String) {
            // Blank input and non-web schemes are ignored without an answer. Valid URLs open in
            // ConsultationActivity.
            val trimmed = url.trim()
            if (trimmed.isEmpty()) return
            if (!adresSieciowy(trimmed)) return
            runOnUiThread {
                val intent = Intent(this@KioskActivity, ConsultationActivity::class.java)
                intent.putExtra(ConsultationActivity.EXTRA_URL, trimmed)
                startActivity(intent)
            }
        }

        /**
         * Feature-detect dla strony: mostek konsultacji jest zawsze dostepny.
         */
        @JavascriptInterface
        fun hasConsultationBridge(): Boolean = true

        // OCR dowodu w IdCardOcrActivity; wynik do JS przez
        // window.AndroidCallback[callbackId](success, pesel, errorOrRaw).
        @JavascriptInterface
        fun scanIdCardOcr(callbackId: String) {
            runOnUiThread {
                // As with scanning, a later call replaces the pending id. A launch failure reports
                // the exception message in the third argument.
                pendingOcrCallbackId = callbackId
                try {
                    val intent = Intent(this@KioskActivity, IdCardOcrActivity::class.java)
                    ocrLauncher.launch(intent)
                } catch (e: Exception) {
                    pendingOcrCallbackId = null
                    invokeOcrCallback(callbackId, false, null, e.message)
                }
            }
        }

        // Druk biletu przez kolejke druku; wynik do JS przez
        // window.AndroidCallback[callbackId](success, error, status).
        @JavascriptInterface
        fun printTicket(ticketJson: String, callbackId: String) {
            // The job goes through KolejkaDruku, so prints are handled one by one. A missing
            // printer, a failed print and a bad JSON payload each produce a callback with success
            // false, an error text and a printer status string.
            KolejkaDruku.zlec {
                val (success, errorMsg, statusWire) = try {
                    val j = org.json.JSONObject(ticketJson)
                    val job = pl.talralio.queue.service.hardware.TicketPrintJob.zJson(j)
                    val printer = HardwareService.instance?.hardware?.printer
                    if (printer == null) {
                        Triple(false, "hardware_not_ready", PrinterStatus.NO_PRINTER.wire)
                    } else {
                        val r = printer.printTicket(job)
                        if (r.isSuccess) {
                            Triple(true, "", printer.status.wire)
                        } else {
                            Triple(false, r.exceptionOrNull()?.message ?: "print_failed", printer.status.wire)
                        }
                    }
                } catch (e: Exception) {
                    Triple(false, e.message ?: "exception", PrinterStatus.ERROR_SERVICE.wire)
                }

                runOnUiThread {
                    val safeMsg = org.json.JSONObject.quote(errorMsg)
                    val safeStatus = org.json.JSONObject.quote(statusWire)
                    val js = """
                        if (window.AndroidCallback && typeof window.AndroidCallback['$callbackId'] === 'function') {
                            window.AndroidCallback['$callbackId']($success, $safeMsg, $safeStatus); }""".trimIndent()
                    // The callback is made on the main thread, which evaluateJavascript requires.
                    webView.evaluateJavascript(js, null)
                }
            }
        }

        // Status drukarki (synchronicznie).
        @JavascriptInterface
        fun getPrinterStatus(): String {
            // Answers synchronously on the bridge thread. Without a service, hardware or printer
            // it reports the NO_PRINTER status string.
            return HardwareService.instance?.hardware?.printer?.status?.wire ?: PrinterStatus.NO_PRINTER.wire
        }
    }
}
