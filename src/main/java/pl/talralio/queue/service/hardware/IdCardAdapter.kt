/*
 * Declares reading an identity card into four string fields wrapped in a Result, with a ten-second
 * default timeout.
 */
package pl.talralio.queue.service.hardware

/**
 * Adapter na dowód osobisty (Sunmi ID Card Reader).
 */
interface IdCardAdapter : HardwareAdapter {
    data class IdCardInfo(
        val name: String,
        val idNumber: String,
        val birthDate: String,
        val validUntil: String,
    )

    fun readIdCard(timeoutMs: Long = 10_000L): Result<IdCardInfo>
}
