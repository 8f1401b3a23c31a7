/*
 * Turns a JSON array of section objects into an ordered list of TemplateOp values. fromJson walks
 * the array in order and parseSection maps each object's type to one op, filling missing fields
 * with defaults. parseSize and parseAlign fall back to S and LEFT.
 */
package pl.talralio.queue.service.hardware

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

object TemplateRenderer {

    private const val TAG = "TemplateRenderer"

    /** Parse a JSON array of template sections into a list of TemplateOps, skipping unknown entries. */
    fun fromJson(sections: JSONArray): List<TemplateOp> {
        val ops = mutableListOf<TemplateOp>()
        for (i in 0 until sections.length()) {
            // Entries that are not JSON objects, such as a bare number, are skipped without
            // logging, so the result can be shorter than the input.
            val s = sections.optJSONObject(i) ?: continue
            val op = parseSection(s)
            if (op != null) ops.add(op)
        }
        return ops
    }

    private fun parseSection(s: JSONObject): TemplateOp? {
        // An unknown or missing type goes to the else branch and is logged and dropped; image
        // sections read their URL from the content key.
        return when (s.optString("type")) {
            "text" -> TemplateOp.Text(
                content = s.optString("content", ""),
                size = parseSize(s.optString("size", "S")),
                align = parseAlign(s.optString("align", "left")),
                bold = s.optBoolean("bold", false),
            )
            "qr" -> TemplateOp.Qr(
                content = s.optString("content", ""),
                sizePx = s.optInt("size_px", 200),
                align = parseAlign(s.optString("align", "center")),
            )
            "image" -> TemplateOp.Image(
                url = s.optString("content", ""),
                heightPx = s.optInt("height_px", 80),
                align = parseAlign(s.optString("align", "center")),
            )
            "divider" -> TemplateOp.Divider
            "spacer" -> TemplateOp.Spacer(s.optInt("lines", 1))
            "cut" -> TemplateOp.Cut
            else -> { Log.w(TAG, "Unknown section type: ${s.optString("type")}"); null }
        }
    }

    /**
     * Matching ignores case, so "xl" gives XL, and any unrecognised value gives S.
     */
    private fun parseSize(raw: String): TextSize =
        when (raw.uppercase()) {
            "S" -> TextSize.S
            "M" -> TextSize.M
            "L" -> TextSize.L
            "XL" -> TextSize.XL
            "XXL" -> TextSize.XXL
            "XXXL" -> TextSize.XXXL
            else -> TextSize.S
        }

    private fun parseAlign(raw: String): TextAlign =
        when (raw.lowercase()) {
            "center" -> TextAlign.CENTER
            "right" -> TextAlign.RIGHT
            else -> TextAlign.LEFT
        }

}
