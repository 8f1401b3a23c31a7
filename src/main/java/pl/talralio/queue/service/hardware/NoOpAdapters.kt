package pl.talralio.queue.service.hardware

/**
 * Safe fallbacks. Each responds with [HardwareNotAvailableException] instead of
 * performing an action without the hardware present (e.g. opening a cash drawer that
 * does not exist).
 */
internal fun <T> notAvailable(capability: String): Result<T> =
    Result.failure(HardwareNotAvailableException(capability))
