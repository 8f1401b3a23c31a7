/*
 * Holds one ticket's print data and builds it from a JSON object. Missing required fields fall
 * back to empty strings or zero, and optional fields stay null.
 */
package pl.talralio.queue.service.hardware

import org.json.JSONException
import org.json.JSONObject

/** A ticket to print, as read from its JSON form. */
data class TicketPrintJob(
    val ticketNumber: String,
    val queueName: String,
    val position: Int,
    val issuedAt: String,
    val qrCodeData: String? = null,
    val templateRendered: String? = null,
    val paperWidthMm: Int? = null,
) {
    companion object {
        @Throws(JSONException::class)
        fun zJson(json: JSONObject): TicketPrintJob {

            return TicketPrintJob(
                ticketNumber = json.optString("ticket_number", ""),
                queueName = json.optString("queue_name", ""),
                position = json.optInt("position", 0),
                issuedAt = json.optString("issued_at", ""),
                qrCodeData = json.textOrNull("qr_code_data"),
                templateRendered = json.textOrNull("template_rendered"),
                paperWidthMm = (json.opt("paper_width_mm") as? Number)?.toInt(),
            )
        }

        /**
         * Returns null for an absent key or JSON null, otherwise the value's string form, so a
         * numeric 42 becomes "42".
         */
        private fun JSONObject.textOrNull(key: String): String? =
            if (!has(key) || isNull(key)) null else get(key).toString()
    }
}
