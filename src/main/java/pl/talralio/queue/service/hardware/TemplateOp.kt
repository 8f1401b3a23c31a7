/*
 * Describes each printer operation as a value: styled text, a QR code, an image given by URL, a
 * divider, blank lines or a cut.
 */
package pl.talralio.queue.service.hardware

/** Printer operations produced by [TemplateRenderer]. */
sealed class TemplateOp {
    data class Text(val content: String, val size: TextSize, val align: TextAlign, val bold: Boolean) :
        TemplateOp()
    data class Qr(val content: String, val sizePx: Int, val align: TextAlign) : TemplateOp()
    data class Image(val url: String, val heightPx: Int, val align: TextAlign) : TemplateOp()
    data object Divider : TemplateOp()
    data class Spacer(val lines: Int) : TemplateOp()
    data object Cut : TemplateOp()
}
