/*
 * Contract for a ticket printer that can also open a cash drawer and report its status.
 */
package pl.talralio.queue.service.hardware

/** Drukarka biletów. */
interface PrinterAdapter : HardwareAdapter {
    fun printTicket(job: TicketPrintJob): Result<Unit>
    fun openCashDrawer(): Result<Unit>
    val status: PrinterStatus
}
