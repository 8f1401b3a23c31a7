/*
 * Stand-in for the local queue server (API :8010, pages :4200): serves what the kiosk app calls —
 * /health, /api/marka, POST /api/devices, the display pages, the exception-screen descriptor and
 * pages, /media files with Range, and the WebSocket /ws?channel=device:ID through which
 * [wyslij] hands a device a command. One dispatcher serves both ports.
 */
package pl.talralio.queue.stubs

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject

class SerwerKolejki(val nazwa: String = "Kolejka", val pro: Boolean = false, private val media: File = File("media")) : Dispatcher() {
    val api = MockWebServer().also { it.dispatcher = this }
    val strony = MockWebServer().also { it.dispatcher = this }
    val urzadzenia = ConcurrentHashMap<Int, JSONObject>()
    /** Messages the devices sent over their sockets, with the device id. */
    val odebrane = CopyOnWriteArrayList<Pair<Int, JSONObject>>()
    private val gniazda = ConcurrentHashMap<Int, WebSocket>()

    fun start(portApi: Int = 0, portStron: Int = 0): SerwerKolejki = apply {
        api.start(portApi)
        if (portStron != 0) strony.start(portStron).also { adresStron = "http://127.0.0.1:$portStron" }
    }
    private var adresStron: String? = null

    /** Address the app saves as its server. */
    val adres get() = "http://127.0.0.1:${api.port}"

    fun stop() { api.shutdown(); if (adresStron != null) strony.shutdown() }

    fun polaczone(): Set<Int> = gniazda.keys

    /** Sends a command to one device; false when it has no open socket. */
    fun wyslij(id: Int, polecenie: JSONObject): Boolean = gniazda[id]?.send(polecenie.toString()) ?: false

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val sciezka = url.encodedPath
        return when {
            sciezka == "/health" -> json(JSONObject().put("status", "ok"))
            sciezka == "/api/marka" -> json(JSONObject().put("kod", "kolejka").put("nazwa", nazwa).put("pro", pro))
            sciezka == "/api/devices" && request.method == "POST" -> rejestruj(JSONObject(request.body.readUtf8()))
            sciezka == "/ws" -> gniazdo(url.queryParameter("channel").orEmpty())
            sciezka.startsWith("/display/") -> strona(sciezka)
            sciezka == "/api/ekrany-wyjatkow" -> json(JSONObject().put("wersja", "1").put("momenty", org.json.JSONArray()
                .put(JSONObject().put("kod", "start").put("wlaczony", true).put("zwloka_s", 5))
                .put(JSONObject().put("kod", "brak_serwera").put("wlaczony", true).put("zwloka_s", 30))))
            sciezka.startsWith("/ekrany/") -> html("<html><body><h1>{{serwer}}</h1><p>Ekran {{kod}} (#{{id}}), IP {{ip}}, wersja {{wersja}}</p>{{wstawka}}</body></html>")
            sciezka.startsWith("/media/") -> plik(File(media, sciezka.removePrefix("/media/")), request.getHeader("Range"))
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun rejestruj(b: JSONObject): MockResponse {
        if (b.optString("name").isBlank() || b.optString("device_type").isBlank())
            return MockResponse().setResponseCode(422).setBody("{\"detail\":\"name i device_type są wymagane\"}")
        val id = synchronized(urzadzenia) { (urzadzenia.keys.maxOrNull() ?: 0) + 1 }
        val kod = (id * 7919 % 1_000_000).toString().padStart(6, '0')
        urzadzenia[id] = b.put("id", id).put("code", kod)
        return json(JSONObject().put("id", id).put("code", kod), 201)
    }

    private fun gniazdo(kanal: String): MockResponse {
        val id = kanal.removePrefix("device:").toIntOrNull() ?: return MockResponse().setResponseCode(400)
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                gniazda[id] = webSocket
                pokazStrone(webSocket, id)
            }
            override fun onMessage(webSocket: WebSocket, text: String) { odebrane += id to JSONObject(text) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { gniazda.remove(id, webSocket) }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { gniazda.remove(id, webSocket) }
        })
    }

    /** A device is told which page to show when it connects. */
    private fun pokazStrone(ws: WebSocket, id: Int) =
        ws.send(JSONObject().put("type", "set_url").put("url", "${adresStron ?: adres}/display/unassigned/$id").toString())

    private fun strona(sciezka: String): MockResponse {
        val id = sciezka.substringAfterLast('/')
        val znane = id.toIntOrNull()?.let(urzadzenia::get)
        return html("""<html><body><h1>$nazwa</h1><p>${if (znane != null) "Ekran ${znane.optString("name")}" else "Ekran nieprzypisany $id"}</p>
<button onclick="AndroidBridge.printTicket(JSON.stringify({ticket_number:'A1',queue_name:'Rejestracja',position:1,issued_at:new Date().toISOString()}),'d1')">Bilet</button>
<script>window.AndroidCallback={d1:function(ok,blad,stan){document.body.append(ok?'wydrukowano':blad)}};AndroidBridge.narysowalem(false)</script></body></html>""")
    }

    private fun plik(f: File, zakres: String?): MockResponse {
        if (!f.isFile) return MockResponse().setResponseCode(404)
        val bajty = f.readBytes()
        // Only bytes=N- and bytes=N-M are read. A suffix range such as bytes=-3 does not match and
        // gets the whole file with 200, which HTTP allows since a server may ignore Range. From a
        // list of ranges only the first is served. An end past the file is clamped, so bytes=2-99
        // on 10 bytes gives bytes 2-9/10.
        val m = zakres?.let { Regex("bytes=(\\d+)-(\\d*)").find(it) } ?: return MockResponse().setBody(Buffer().write(bajty))
        val od = m.groupValues[1].toInt()
        val doB = m.groupValues[2].toIntOrNull()?.coerceAtMost(bajty.size - 1) ?: (bajty.size - 1)
        if (od > doB) return MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */${bajty.size}")
        return MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes $od-$doB/${bajty.size}")
            .setBody(Buffer().write(bajty, od, doB - od + 1))
    }

    private fun json(o: JSONObject, kod: Int = 200) =
        MockResponse().setResponseCode(kod).setHeader("Content-Type", "application/json").setBody(o.toString())

    private fun html(s: String) = MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(s)
}
