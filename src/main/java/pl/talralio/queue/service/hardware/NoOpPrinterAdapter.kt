/*
 * Printer adapter with no device: printing fails as "printer" and drawer opening fails as
 * "cash_drawer", while getStatus reports NO_PRINTER instead of failing.
 */
package pl.talralio.queue.service.hardware

class NoOpPrinterAdapter : PrinterAdapter {
    override val vendor = "noop"
    override val isAvailable: Boolean get() = false
    override fun printTicket(job: TicketPrintJob): Result<Unit> = notAvailable("printer")
    override fun openCashDrawer(): Result<Unit> = notAvailable("cash_drawer")
    override val status: PrinterStatus get() = PrinterStatus.NO_PRINTER
}
