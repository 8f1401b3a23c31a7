/*
 * Drives a Sunmi receipt printer through three service paths: IWoyou, PrinterX and Ext. The path
 * is chosen per call from whichever volatile service field is non-null at that moment. The service
 * connections and the PrinterX listener fill those fields asynchronously after tryBind, and status
 * and print calls retry binding when both AIDL fields are empty. A ticket is printed either from a
 * rendered template (parsed into TemplateOp lists, with rasters prepared once by przygotujObrazy
 * and looked up by op index) or from a fixed built-in layout. IWoyou printing runs inside one
 * buffered transaction guarded by printLock and an ICallback latch.
 */
package pl.talralio.queue.service.hardware

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import com.sunmi.extprinterservice.ExtPrinterService
import com.sunmi.printerx.PrinterSdk
import com.sunmi.printerx.enums.Align
import com.sunmi.printerx.enums.DividingLine
import com.sunmi.printerx.enums.ErrorLevel
import com.sunmi.printerx.style.BaseStyle
import com.sunmi.printerx.style.BitmapStyle
import com.sunmi.printerx.style.QrStyle
import com.sunmi.printerx.style.TextStyle
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONArray
import woyou.aidlservice.jiuiv5.ICallback
import woyou.aidlservice.jiuiv5.IWoyouService

/**
 * Adapter drukarki Sunmi. Trzy ścieżki transportowe:
 *
 *  1. **IWoyou `IWoyouService`** — AIDL bind, druk buforowany z `ICallback`.
 *  2. **PrinterX `PrinterSdk`** — używany tylko przy druku z szablonu.
 *  3. **Ext `ExtPrinterService`** — AIDL bind, bezpośrednie komendy.
 *
 * IWoyou ma pierwszeństwo; gdy żadna usługa nie jest związana, wiązanie
 * jest ponawiane przed odczytem statusu i przed drukiem.
 */
class SunmiPrinterAdapter(private val ctx: Context) : PrinterAdapter {
    override val vendor = "sunmi-k2"
    /**
     * Lazy, so it is first built inside przygotujObrazy, and only when the paper width is known
     * and some Image op has a non-blank url.
     */
    private val logo: LogoPlacowki by lazy { LogoPlacowki.dla(ctx) }

    @Volatile private var sxPrinter: PrinterSdk.Printer? = null
    @Volatile private var extService: ExtPrinterService? = null
    @Volatile private var woyouService: IWoyouService? = null

    private val extConnection =
        object : ServiceConnection {
            override fun onServiceConnected(
                name: ComponentName,
                service: IBinder,
            ) {
                // Runs on the main thread some time after bindService returned, so callers that
                // just triggered tryBind do not see this value in the same call.
                extService = ExtPrinterService.Stub.asInterface(service)
                Log.i(TAG, "Ext connected")
            }

            override fun onServiceDisconnected(name: ComponentName) {
                // Clearing the field lets a later getStatus or printTicket call tryBind again, but
                // only once the IWoyou field is empty too.
                extService = null
                Log.w(TAG, "Ext disconnected")
            }
        }

    private val woyouConnection =
        object : ServiceConnection {
            override fun onServiceConnected(
                name: ComponentName,
                service: IBinder,
            ) {
                woyouService = IWoyouService.Stub.asInterface(service)
                Log.i(TAG, "IWoyou connected")
            }

            override fun onServiceDisconnected(name: ComponentName) {
                woyouService = null
                Log.w(TAG, "IWoyou disconnected")
            }
        }

    init {
        // Wiązanie usług zaraz po utworzeniu adaptera, na wątku głównym.
        Handler(Looper.getMainLooper()).post { tryBind() }
    }

    /**
     * PrinterX is not counted here, so a device that only delivered sxPrinter reports unavailable.
     * It is false right after construction because binding is only posted from init.
     */
    override val isAvailable: Boolean
        get() = extService != null || woyouService != null

    override val status: PrinterStatus get() {
        // bindService only requests the binding, so when both fields are null this call still
        // returns DISCONNECTED; the retry pays off on later calls.
        if (extService == null && woyouService == null) {
            tryBind()
        }
        return try {
            val woyou = woyouService
            val ext = extService
            when {
                // IWoyou is checked before Ext; its status code and the Ext code go through
                // separate PrinterStatus mappings.
                woyou != null -> PrinterStatus.fromWoyouCode(woyou.updatePrinterState())
                ext != null -> PrinterStatus.fromK2Code(ext.printerStatus)
                else -> PrinterStatus.DISCONNECTED
            }
        } catch (e: Exception) {
            Log.w(TAG, "getStatus failed: ${e.message}")
            // A RemoteException or any other failure from the service call is reported as
            // ERROR_SERVICE, not DISCONNECTED.
            PrinterStatus.ERROR_SERVICE
        }
    }

    override fun printTicket(job: TicketPrintJob): Result<Unit> {
        // Ponów wiązanie, jeśli żadna usługa nie jest jeszcze dostępna.
        if (extService == null && woyouService == null) {
            tryBind()
        }
        // Jeżeli zadanie niesie wyrenderowany szablon, drukujemy z niego;
        // w przeciwnym razie wbudowany szablon.
        val rendered = job.templateRendered
        if (rendered != null) {
            // Błąd parsowania szablonu — powrót do wbudowanego szablonu.
            val ops =
                try {
                    // The rendered template must be a JSON array; any parse or conversion
                    // exception yields null here and the built-in layout is used.
                    TemplateRenderer.fromJson(JSONArray(rendered))
                } catch (e: Exception) {
                    Log.w(TAG, "templateRendered parse failed, falling back: ${e.message}")
                    null
                }
            // Only a non-empty op list takes the template path. Once it is taken, its Result is
            // returned as is, so a template print failure does not fall back to the built-in
            // layout.
            if (!ops.isNullOrEmpty()) {
                return printFromTemplate(ops, job.paperWidthMm)
            }
            // templateRendered obecny, ale pusty lub uszkodzony — wbudowany szablon
        }
        return try {
            val ext = extService
            val woyou = woyouService
            when {
                // Same precedence as getStatus: IWoyou, then Ext; PrinterX is never used for the
                // built-in layout.
                woyou != null -> printWithWoyou(woyou, job)
                ext != null -> printWithExt(ext, job)
                else -> Result.failure(HardwareNotAvailableException("no printer bound"))
            }
        } catch (e: Exception) {
            Log.w(TAG, "printTicket failed: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Obrazy do wydruku przygotowane raz na zadanie: rastry logo
     * per operacja `Image` i wspólny raster separatora.
     */
    private class ObrazyBiletu(
        val paperWidthMm: Int?,
        /** Raster logo per-indeks operacji `Image`; brak wpisu = pominięte. */
        val logo: Map<Int, Raster>,
        val separator: Raster?,
    )

    /**
     * Przygotowuje obrazy dla jednego zadania. Bez znanej szerokości papieru
     * grafiki są pomijane; logo, którego nie udało się przygotować, nie ma
     * wpisu w mapie.
     */
    private fun przygotujObrazy(
        ops: List<TemplateOp>,
        paperWidthMm: Int?,
    ): ObrazyBiletu {
        /**
         * With no printable width the early return leaves the function (run is inline), so no logo
         * or separator raster is built and renderers use their text fallbacks or skip images.
         */
        val pole =
            GeometriaWydruku.punktyDrukowalne(paperWidthMm)
                ?: run {
                    // The warning is logged only when a logo was actually requested, to keep jobs
                    // without images quiet.
                    if (ops.any { it is TemplateOp.Image && it.url.isNotBlank() }) {
                        Log.w(
                            TAG,
                            "logo pominięte: zadanie bez szerokości papieru " +
                                "(paper_width_mm=$paperWidthMm)",
                        )
                    }
                    return ObrazyBiletu(paperWidthMm = paperWidthMm, logo = emptyMap(), separator = null)
                }
        /**
         * Keys are positions in ops; renderers look images up with the same forEachIndexed index,
         * so they must receive the very list passed here. A null raster leaves no key, and that
         * Image op is skipped.
         */
        val logoPoIndeksie =
            buildMap<Int, Raster> {
                ops.forEachIndexed { i, op ->
                    if (op is TemplateOp.Image && op.url.isNotBlank()) {
                        logo.raster(op.url, pole, op.heightPx, op.align)?.let { put(i, it) }
                    }
                }
            }
        /**
         * One separator raster is shared by all Divider ops and built only when at least one
         * Divider exists.
         */
        val separator = if (ops.any { it is TemplateOp.Divider }) ObrazNaDruk.separator(pole) else null
        return ObrazyBiletu(paperWidthMm = paperWidthMm, logo = logoPoIndeksie, separator = separator)
    }

    /**
     * Druk listy [TemplateOp]. Kolejność ścieżek: IWoyou, PrinterX, Ext.
     * Każdy wyjątek kończy się `Result.failure`.
     */
    private fun printFromTemplate(
        ops: List<TemplateOp>,
        paperWidthMm: Int?,
    ): Result<Unit> = run {
        val ext = extService
        val woyou = woyouService
        val sx = sxPrinter
        Log.i(TAG, "printFromTemplate: ops=${ops.size} paper=$paperWidthMm sx=${sx != null} ext=${ext != null} woyou=${woyou != null}")
        try {
            // Rasters are prepared before the path is chosen, so a failure while building them
            // also ends in Result.failure.
            val obrazy = przygotujObrazy(ops, paperWidthMm)
            when {
                // Unlike the built-in layout, PrinterX is tried between IWoyou and Ext here.
                woyou != null -> renderWoyou(woyou, ops, obrazy)
                sx != null -> renderPrinterX(sx, ops, obrazy)
                ext != null -> renderExt(ext, ops, obrazy)
                else -> Result.failure(HardwareNotAvailableException("no printer bound"))
            }
        } catch (e: Exception) {
            Log.w(TAG, "printFromTemplate failed: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Renderer PrinterX (`LineApi`). Cięcie papieru wykonywane raz, na końcu,
     * jeśli szablon zawiera operację `Cut`.
     */
    private fun renderPrinterX(
        printer: PrinterSdk.Printer,
        ops: List<TemplateOp>,
        obrazy: ObrazyBiletu,
    ): Result<Unit> {
        Log.i(TAG, "renderPrinterX: ${ops.size} ops")
        // A missing LineApi is reported as failure rather than thrown, so printFromTemplate passes
        // it on unchanged.
        val line =
            printer.lineApi()
                ?: return Result.failure(IllegalStateException("PrinterX lineApi unavailable"))
        var hasCut = false
        ops.forEachIndexed { i, op ->
            when (op) {
                is TemplateOp.Text -> {
                    val align =
                        when (op.align) {
                            TextAlign.LEFT -> Align.LEFT
                            TextAlign.CENTER -> Align.CENTER
                            TextAlign.RIGHT -> Align.RIGHT
                        }
                    // initLine sets alignment for the next line, so it is called before each text
                    // line instead of once.
                    line.initLine(BaseStyle.getStyle().setAlign(align))
                    val style =
                        TextStyle.getStyle().enableBold(op.bold)
                            .setTextSize(sizeToPxX(op.size))
                    line.printText(op.content, style)
                }
                is TemplateOp.Divider -> {
                    line.initLine(BaseStyle.getStyle().setAlign(Align.CENTER))
                    // PrinterX draws its own solid line; the separator raster from przygotujObrazy
                    // is not used on this path.
                    line.printDividingLine(DividingLine.SOLID, 1)
                }
                is TemplateOp.Spacer -> line.printDividingLine(DividingLine.EMPTY, op.lines * 12)
                is TemplateOp.Cut -> {
                    // Cuts are only flagged here: several Cut ops still produce a single autoOut
                    // at the end.
                    hasCut = true
                }
                is TemplateOp.Qr -> {
                    val align =
                        when (op.align) {
                            TextAlign.LEFT -> Align.LEFT
                            TextAlign.CENTER -> Align.CENTER
                            TextAlign.RIGHT -> Align.RIGHT
                        }
                    // Example: sizePx 200 gives 200 / 22 = 9; sizePx 50 gives 2, raised to 4;
                    // sizePx 400 gives 18, lowered to 16.
                    val dot = (op.sizePx / 22).coerceIn(4, 16)
                    line.printQrCode(
                        op.content,
                        QrStyle.getStyle().setAlign(align).setDot(dot).setErrorLevel(ErrorLevel.M),
                    )
                }
                is TemplateOp.Image -> {
                    // A missing key means the logo was skipped in przygotujObrazy; the op then
                    // prints nothing. The bitmap is centred here whatever op.align says.
                    val r = obrazy.logo[i]
                    if (r != null) {
                        line.initLine(BaseStyle.getStyle().setAlign(Align.CENTER))
                        line.printBitmap(r.naBitmape(), BitmapStyle.getStyle().setAlign(Align.CENTER))
                    }
                }
            }
        }
        if (hasCut) {
            line.autoOut()
        }
        return Result.success(Unit)
    }

    /** Rozmiar tekstu PrinterX w pikselach. */
    private fun sizeToPxX(s: TextSize): Int = when (s) {
        TextSize.S -> 36
        TextSize.M -> 48
        TextSize.L -> 64
        TextSize.XL -> 96
        TextSize.XXL -> 128
        TextSize.XXXL -> 160
    }

    /**
     * Renderer Sunmi ExtPrinterService — komendy wysyłane bezpośrednio,
     * na końcu `flush()`.
     */
    private fun renderExt(
        svc: ExtPrinterService,
        ops: List<TemplateOp>,
        obrazy: ObrazyBiletu,
    ): Result<Unit> {
        // Resets printer state first so alignment and zoom left by an earlier job do not carry
        // over.
        svc.printerInit()
        ops.forEachIndexed { i, op ->
            when (op) {
                is TemplateOp.Text -> {
                    svc.setAlignMode(alignToInt(op.align))
                    val zoom = sizeToZoom(op.size)
                    // The same zoom is used for width and height, so text keeps its proportions.
                    svc.setFontZoom(zoom, zoom)
                    svc.printText(op.content + "\n")
                }
                is TemplateOp.Qr -> {
                    svc.setAlignMode(alignToInt(op.align))
                    // Rozmiar modułu z sizePx, przycięty do 4..16; poziom korekcji 2.
                    val modeSize = (op.sizePx / 25).coerceIn(4, 16)
                    svc.printQrCode(op.content, modeSize, 2)
                }
                is TemplateOp.Image -> {
                    // Returns from the lambda only, so it acts like continue and the remaining ops
                    // still print.
                    val r = obrazy.logo[i] ?: return@forEachIndexed
                    svc.printBitmap(r.naBitmape(), 0)
                }
                is TemplateOp.Divider -> {
                    val separator = obrazy.separator
                    if (separator != null) {
                        svc.printBitmap(separator.naBitmape(), 0)
                    } else {
                        svc.setAlignMode(alignToInt(TextAlign.CENTER))
                        svc.setFontZoom(1, 1)
                        // Text fallback used when no separator raster exists, for example when the
                        // paper width is unknown.
                        svc.printText("----------------\n")
                    }
                }
                is TemplateOp.Spacer -> svc.lineWrap(op.lines)
                is TemplateOp.Cut -> svc.cutPaper(0, 0)
            }
        }
        // Commands are only guaranteed to be sent after flush, so an exception before it leaves
        // the ticket unprinted and yields failure.
        svc.flush()
        return Result.success(Unit)
    }

    // Serializuje transakcje druku Woyou.
    private val printLock = Any()

    /**
     * Cała transakcja bufora Woyou (`enterPrinterBuffer` … `exitPrinterBuffer`)
     * pod jednym `ICallback`. Czeka do 20 s na potwierdzenie wydruku; bufor
     * jest zawsze zamykany.
     */
    private fun woyouTransaction(
        svc: IWoyouService,
        print: (ICallback) -> Unit,
    ): Result<Unit> =
        synchronized(printLock) {
            // The latch is released only by onPrintResult or onRaiseException; onRunResult, which
            // arrives per command, only records a failure.
            val finished = CountDownLatch(1)
            val failure = AtomicReference<Throwable?>(null)
            val cb =
                object : ICallback.Stub() {
                    override fun onRunResult(isSuccess: Boolean) {
                        if (!isSuccess) {
                            // compareAndSet keeps the first error, so a later callback cannot
                            // overwrite the original cause.
                            failure.compareAndSet(null, IllegalStateException("Sunmi odrzucił polecenie druku"))
                        }
                    }

                    override fun onReturnString(result: String?) {}

                    override fun onRaiseException(
                        code: Int,
                        msg: String?,
                    ) {
                        failure.compareAndSet(null, IllegalStateException("Sunmi $code: $msg"))
                        finished.countDown()
                    }

                    // Koniec bufora — sygnał, na który czeka transakcja
                    // (onRunResult przychodzi per komenda).
                    override fun onPrintResult(
                        code: Int,
                        msg: String?,
                    ) {
                        if (code != 0) {
                            failure.compareAndSet(
                                null,
                                IllegalStateException("Sunmi print $code: $msg"),
                            )
                        }
                        finished.countDown()
                    }
                }
            try {
                // If print throws, exitPrinterBufferWithCallback is skipped, the wait never
                // happens, and the catch returns that exception at once.
                svc.enterPrinterBuffer(true)
                print(cb)
                svc.exitPrinterBufferWithCallback(true, cb)
                // The wait holds printLock, so a concurrent print can block for up to 20 s. A late
                // confirmation after the timeout does not change the failure already returned.
                if (!finished.await(20L, TimeUnit.SECONDS)) {
                    Result.failure(IllegalStateException("Sunmi: brak potwierdzenia wydruku w 20 s"))
                } else {
                    // Success needs both a release of the latch and no recorded failure, such as a
                    // non-zero print code.
                    failure.get()?.let { Result.failure<Unit>(it) } ?: Result.success(Unit)
                }
            } catch (e: Exception) {
                Result.failure(e)
            } finally {
                try {
                    // Runs on every exit path to close the buffer; any error here is ignored so it
                    // does not replace the Result from the try block.
                    svc.exitPrinterBuffer(false)
                } catch (e: Exception) {
                }
            }
        }

    /**
     * Renderer IWoyou AIDL — komendy wysyłane w buforze [woyouTransaction].
     */
    private fun renderWoyou(
        svc: IWoyouService,
        ops: List<TemplateOp>,
        obrazy: ObrazyBiletu,
    ): Result<Unit> =
        woyouTransaction(svc) { cb ->
            val papier = obrazy.paperWidthMm
            ops.forEachIndexed { i, op ->
                when (op) {
                    is TemplateOp.Text -> {
                        // Every Text op sets alignment, size and bold itself, so no style leaks
                        // from the previous op.
                        svc.setAlignment(alignToInt(op.align), cb)
                        // Rozmiar czcionki skalowany do szerokości papieru.
                        svc.setFontSize(GeometriaWydruku.rozmiarWoyou(op.size, papier), cb)
                        // ESC E n — pogrubienie.
                        svc.sendRAWData(byteArrayOf(0x1B, 0x45, if (op.bold) 1 else 0), cb)
                        svc.printText(op.content + "\n", cb)
                    }
                    is TemplateOp.Qr -> {
                        // Rozmiar modułu QR skalowany do szerokości papieru, przycięty do 4..16.
                        svc.setAlignment(alignToInt(op.align), cb)
                        // The size is scaled by paper width before dividing. With a scale of 1.5
                        // and sizePx 200: 200 × 1.5 / 25 = 12, inside 4..16.
                        val modul = (op.sizePx * GeometriaWydruku.skalaTekstu(papier) / 25).toInt().coerceIn(4, 16)
                        svc.printQRCode(op.content, modul, 2, cb)
                    }
                    is TemplateOp.Image -> {
                        val r = obrazy.logo[i] ?: return@forEachIndexed
                        // The raster is printed left-aligned; any placement must already be in the
                        // raster built for the page width.
                        svc.setAlignment(alignToInt(TextAlign.LEFT), cb)
                        svc.printBitmap(r.naBitmape(), cb)
                        // Powrót do bazowego rozmiaru czcionki po grafice.
                        svc.setFontSize(GeometriaWydruku.bazowyRozmiarWoyou(TextSize.S), cb)
                        // The newline ends the graphic line so the next text starts on a fresh
                        // line in the base size.
                        svc.printText("\n", cb)
                    }
                    is TemplateOp.Divider -> {
                        val separator = obrazy.separator
                        if (separator != null) {
                            svc.setAlignment(alignToInt(TextAlign.LEFT), cb)
                            svc.printBitmap(separator.naBitmape(), cb)
                            svc.setFontSize(GeometriaWydruku.bazowyRozmiarWoyou(TextSize.S), cb)
                            svc.printText("\n", cb)
                        } else {
                            // Bez rastra separatora — linia tekstowa.
                            svc.setFontSize(24f, cb)
                            // Text fallback at fixed size 24 when the paper width is unknown and
                            // no raster was built.
                            svc.printText("----------------\n", cb)
                        }
                    }
                    is TemplateOp.Spacer -> svc.lineWrap(op.lines, cb)
                    is TemplateOp.Cut -> {
                        // Odstęp przed cięciem.
                        svc.lineWrap(3, cb)
                        // The three line feeds before the cut keep the last printed line out of
                        // the cut zone.
                        svc.cutPaper(cb)
                    }
                }
            }
        }

    /** ESC/POS alignment code: 0=left, 1=center, 2=right. */
    private fun alignToInt(a: TextAlign): Int = when (a) {
        // Used by both the Ext and IWoyou paths with the same codes.
        TextAlign.LEFT -> 0
        TextAlign.CENTER -> 1
        TextAlign.RIGHT -> 2
    }

    /**
     * Zoom czcionki dla K2 ext API (setFontZoom): S→1, M→1, L→2, XL→2,
     * XXL→3, XXXL→3.
     */
    private fun sizeToZoom(s: TextSize): Int = when (s) {
        // The K2 zoom steps are coarse, so neighbouring sizes share a zoom and print identically
        // on the Ext path.
        TextSize.S -> 1
        TextSize.M -> 1
        TextSize.L -> 2
        TextSize.XL -> 2
        TextSize.XXL -> 3
        TextSize.XXXL -> 3
    }

    private fun printWithExt(
        svc: ExtPrinterService,
        job: TicketPrintJob,
    ): Result<Unit> {
        // Fixed built-in layout used when the job has no usable template: header, queue name,
        // large ticket number, position, issue time, QR code and footer.
        svc.printerInit()
        // Header
        svc.setAlignMode(1) // center
        svc.setFontZoom(1, 1)
        svc.printText("PRZYCHODNIA\n")
        svc.printText("----------------\n")
        svc.printText("${job.queueName}\n")

        // Numer biletu — duży
        svc.setFontZoom(3, 3)
        // Zoom 3 makes the number the largest element; the next line resets it to 1.
        svc.printText("${job.ticketNumber}\n")

        // Pozycja w kolejce
        svc.setFontZoom(1, 1)
        svc.printText("\nPozycja: ${job.position}\n")
        svc.printText("Wydano: ${job.issuedAt}\n\n")

        // QR code: dane QR lub numer biletu; rozmiar 8, poziom korekcji 2.
        val qrData = job.qrCodeData ?: job.ticketNumber
        svc.printQrCode(qrData, 8, 2)

        // Stopka + cut
        svc.lineWrap(2)
        svc.printText("Dziękujemy\n")
        svc.lineWrap(3)
        svc.cutPaper(0, 0)
        // Sent last so the whole ticket, cut included, goes out together.
        svc.flush()
        return Result.success(Unit)
    }

    /**
     * Same layout as printWithExt, with point sizes instead of zoom levels, sent as one buffered
     * transaction, so the result waits for the print confirmation.
     */
    private fun printWithWoyou(
        svc: IWoyouService,
        job: TicketPrintJob,
    ): Result<Unit> = woyouTransaction(svc) { cb ->
        // Header
        svc.setAlignment(1, cb) // center
        svc.setFontSize(24f, cb)
        svc.printText("PRZYCHODNIA\n", cb)
        svc.printText("----------------\n", cb)
        svc.printText("${job.queueName}\n", cb)

        // Numer biletu — duży
        svc.setFontSize(64f, cb)
        svc.printText("${job.ticketNumber}\n", cb)

        // Pozycja w kolejce
        svc.setFontSize(24f, cb)
        svc.printText("\nPozycja: ${job.position}\n", cb)
        svc.printText("Wydano: ${job.issuedAt}\n\n", cb)

        // QR code
        val qrData = job.qrCodeData ?: job.ticketNumber
        // Module size 8 and level 2 match the Ext call, so both paths produce the same QR code.
        svc.printQRCode(qrData, 8, 2, cb)

        // Stopka + cięcie
        svc.lineWrap(2, cb)
        svc.printText("Dziękujemy\n", cb)
        svc.lineWrap(3, cb)
        svc.cutPaper(cb)
    }

    /** Otwarcie szuflady kasowej — nieobsługiwane przez ten adapter. */
    override fun openCashDrawer(): Result<Unit> =
        Result.failure(NotImplementedError("openCashDrawer"))

    /**
     * Each service is bound only while its field is null, and each attempt has its own try, so a
     * missing package or a SecurityException in one path does not stop the others.
     */
    private fun tryBind() {
        // Wiąże brakujące usługi (Ext, IWoyou) i pobiera domyślną drukarkę PrinterX.
        if (extService == null) {
            try {
                // setPackage makes the service intent explicit, which bindService requires on
                // current Android; without it the call throws.
                val intent = Intent(EXT_ACTION).setPackage(EXT_PACKAGE)
                // BIND_AUTO_CREATE starts the service if needed. The returned flag only says the
                // request was accepted; the field is set later in the connection callback.
                val ok = ctx.bindService(intent, extConnection, Context.BIND_AUTO_CREATE)
                Log.i(TAG, "bind Ext: $ok")
            } catch (e: Exception) {
                Log.w(TAG, "bind Ext failed: ${e.message}")
            }
        }
        if (woyouService == null) {
            try {
                val intent = Intent(WOYOU_ACTION).setPackage(WOYOU_PACKAGE)
                val ok = ctx.bindService(intent, woyouConnection, Context.BIND_AUTO_CREATE)
                Log.i(TAG, "bind IWoyou: $ok")
            } catch (e: Exception) {
                Log.w(TAG, "bind IWoyou failed: ${e.message}")
            }
        }
        if (sxPrinter == null) {
            try {
                PrinterSdk.getInstance().getPrinter(
                    ctx,
                    object : PrinterSdk.PrinterListen {
                        override fun onDefPrinter(printer: PrinterSdk.Printer?) {
                            // The default printer may be null; the field then stays null and the
                            // next tryBind asks again.
                            sxPrinter = printer
                            Log.i(TAG, "PrinterX onDefPrinter: ${printer != null}")
                        }
                        override fun onPrinters(printers: MutableList<PrinterSdk.Printer>?) {
                            Log.i(TAG, "PrinterX onPrinters: count=${printers?.size ?: 0}")
                        }
                    },
                )
            } catch (e: Exception) {
                Log.w(TAG, "PrinterX init failed: ${e.message}")
            }
        }
    }

    companion object {
        private const val TAG = "SunmiPrinterAdapter"
        /**
         * Each package and action pair builds the explicit intent for one AIDL service in tryBind.
         */
        private const val EXT_PACKAGE = "com.sunmi.extprinterservice"
        private const val EXT_ACTION = "com.sunmi.extprinterservice.PrinterService"
        private const val WOYOU_PACKAGE = "woyou.aidlservice.jiuiv5"
        private const val WOYOU_ACTION = "woyou.aidlservice.jiuiv5.IWoyouService"
    }
}
