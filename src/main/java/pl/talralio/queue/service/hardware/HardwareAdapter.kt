package pl.talralio.queue.service.hardware

/**
 * Base marker for all hardware adapters. Each adapter is responsible
 * for ITS subsystem only and MUST NOT crash the calling Android Activity
 * if hardware is absent — return [isAvailable] = false and no-op for
 * commands, log the missing capability.
 */
interface HardwareAdapter {
    /** True if the subsystem is present and the vendor SDK initialized OK. */
    val isAvailable: Boolean

    /** Human-readable vendor tag for diagnostics. */
    val vendor: String
}
