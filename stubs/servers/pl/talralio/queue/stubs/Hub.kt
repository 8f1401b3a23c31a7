/*
 * Stand-in for the rendezvous hub: POST /api/onboard/checkin (unknown device -> unclaimed with a
 * pairing code; after [przypisz] -> assigned; after [zwolnij] -> zwolnione) and
 * POST /api/onboard/polecenie (a move command queued by [przepnij], once; records the result).
 */
package pl.talralio.queue.stubs

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import kotlin.random.Random

class Hub : Dispatcher() {
    val serwer = MockWebServer().also { it.dispatcher = this }
    /** hardware_id -> its state ("unclaimed", "assigned", "zwolnione") and data. */
    val stany = ConcurrentHashMap<String, JSONObject>()
    private val polecenia = ConcurrentHashMap<String, JSONObject>()
    /** Results the devices reported for move commands. */
    val wyniki = CopyOnWriteArrayList<JSONObject>()
    private val zadania = AtomicLong()

    fun start(port: Int = 0): Hub = apply { serwer.start(port) }
    val adres get() = "http://127.0.0.1:${serwer.port}"
    fun stop() = serwer.shutdown()

    /** Claims a pairing code for a server; false when no device shows that code. */
    fun przypisz(kod: String, serverUrl: String, deviceType: String = "display_collective"): Boolean {
        val s = stany.values.firstOrNull { it.optString("pairing_code") == kod.filter(Char::isDigit) } ?: return false
        s.put("state", "assigned").put("server_url", serverUrl).put("device_type", deviceType)
            .put("claim_token", java.util.UUID.randomUUID().toString()).remove("pairing_code")
        return true
    }

    fun zwolnij(hardwareId: String) { stany[hardwareId]?.put("state", "zwolnione") }

    /** Queues a move to [serverUrl] for every known device (or one), returning the task id. */
    fun przepnij(serverUrl: String, hardwareId: String? = null): Long {
        val id = zadania.incrementAndGet()
        (hardwareId?.let(::listOf) ?: stany.keys.toList()).forEach {
            polecenia[it] = JSONObject().put("typ", "przepnij").put("zadanie", id).put("server_url", serverUrl)
        }
        return id
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val b = runCatching { JSONObject(request.body.readUtf8()) }.getOrNull() ?: return MockResponse().setResponseCode(400)
        val hw = b.optString("hardware_id").ifBlank { return MockResponse().setResponseCode(400) }
        val odp = when (request.requestUrl!!.encodedPath) {
            "/api/onboard/checkin" -> {
                val s = stany.getOrPut(hw) { nowy() }
                if (s.optString("state") == "zwolnione" && b.optBoolean("zapomnialem")) stany[hw] = nowy()
                JSONObject(stany[hw].toString())
            }
            "/api/onboard/polecenie" -> if (b.has("zadanie")) {
                wyniki += b
                JSONObject()
            } else JSONObject().put("polecenie", polecenia.remove(hw) ?: JSONObject.NULL)
            else -> return MockResponse().setResponseCode(404)
        }
        return MockResponse().setHeader("Content-Type", "application/json").setBody(odp.toString())
    }

    private fun nowy() = JSONObject().put("state", "unclaimed").put("pairing_code", Random.nextInt(100_000, 1_000_000).toString())
}
