/*
 * Models each check-in outcome: an assigned server with a claim token, an unclaimed pairing code,
 * two parameterless states, or an error message.
 */
package pl.talralio.queue.net

sealed class CheckinResult {
    data class Assigned(
        val serverUrl: String,
        val claimToken: String,
        val deviceType: String = "display_collective",
    ) : CheckinResult()
    data class Unclaimed(val pairingCode: String) : CheckinResult()
    object Claimed : CheckinResult()
    object Zwolnione : CheckinResult()
    data class Error(val message: String) : CheckinResult()
}
