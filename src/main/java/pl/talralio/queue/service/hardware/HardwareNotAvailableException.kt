/*
 * Exception naming a capability absent on this device; message in Polish.
 */
package pl.talralio.queue.service.hardware

class HardwareNotAvailableException(capability: String)
    : Exception("Capability '$capability' nie jest dostępna na tym urządzeniu")
