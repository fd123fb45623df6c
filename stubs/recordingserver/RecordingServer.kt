// Stand-in for the recording server, which no registry serves: a small HTTP server on 127.0.0.1
// answering the calls RecordApi makes. It checks each request, makes its own ids and keeps every
// call it received so that a run can read them back.
package recordingserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections
import java.util.UUID

class RecordingServer private constructor(private val server: HttpServer) {

    /** One received call: its path, query, body text (JSON calls) and uploaded file names (batches). */
    data class Call(val path: String, val query: Map<String, String>, val body: String, val files: List<String>) {
        fun json(): JSONObject = JSONObject(body)
    }

    private val received = Collections.synchronizedList(ArrayList<Call>())

    /** Paths answered with ok=false, e.g. "rec/update/". */
    val refusedPaths: MutableSet<String> = Collections.synchronizedSet(HashSet())

    /** The SDK options the check answers with. */
    val options = JSONObject()
        .put("storeGroup", "default").put("mobileFramerate", 2).put("mobileBitrate", 500_000)
        .put("mobileTargetHeight", 720).put("maxRecordDuration", 60_000).put("mobileData", true)
        .put("recordNetwork", false).put("canSwitchRenderingMode", true)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    fun calls(): List<Call> = synchronized(received) { ArrayList(received) }

    /** The calls whose path starts with [prefix]. */
    fun calls(prefix: String): List<Call> = calls().filter { it.path.startsWith(prefix) }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimStart('/')
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
        val bytes = exchange.requestBody.readBytes()
        val multipart = exchange.requestHeaders.getFirst("Content-Type")?.startsWith("multipart/") == true
        val text = String(bytes, Charsets.ISO_8859_1)
        val files = if (multipart) Regex("filename=\"([^\"]+)\"").findAll(text).map { it.groupValues[1] }.toList() else emptyList()
        val call = Call(path, query, if (multipart) "" else String(bytes, Charsets.UTF_8), files)
        received.add(call)
        val (code, answer) = answer(call)
        val out = answer.toString().toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, out.size.toLong())
        exchange.responseBody.use { it.write(out) }
    }

    private fun refuse(error: String) = 400 to JSONObject().put("ok", false).put("error", error)

    private fun answer(call: Call): Pair<Int, JSONObject> {
        if (refusedPaths.any { call.path.startsWith(it) }) return refuse("refused")
        val body = if (call.body.startsWith("{")) JSONObject(call.body) else JSONObject()
        val ok = JSONObject().put("ok", true)
        return when {
            call.path == "rec/check/mobile/" -> {
                if (body.optString("key").isEmpty()) return refuse("missing key")
                val settings = JSONObject().put("ok", true).put("writerHost", baseUrl)
                200 to ok.put("vid", body.optString("vid").ifEmpty { newId() })
                    .put("recording", settings).put("analytics", JSONObject(settings.toString()))
                    .put("options", options).put("consent", JSONObject())
            }
            call.path == "rec/init/mobile/" -> {
                if (body.optString("key").isEmpty() || body.optString("vid").isEmpty()) return refuse("missing key or vid")
                val sid = call.query["sid"].orEmpty().ifEmpty { newId() }
                200 to ok.put("sid", sid).put("rid", newId()).put("playUrl", "${baseUrl}play/$sid")
            }
            call.path == "rec/identify/" ->
                if (body.optString("vid").isEmpty()) refuse("missing vid") else 200 to ok
            call.path == "rec/update/" ->
                if (body.optString("vid").isEmpty() || body.optString("sid").isEmpty()) refuse("missing vid or sid") else 200 to ok
            call.path.startsWith("rec/events/") -> {
                val events = try { JSONArray(call.body) } catch (e: Exception) { return refuse("events are not a JSON array") }
                200 to ok.put("received", events.length())
            }
            call.path.startsWith("rec/batch/") ->
                if (call.files.isEmpty()) refuse("no files") else 200 to ok.put("received", call.files.size)
            else -> 404 to JSONObject().put("ok", false).put("error", "unknown call")
        }
    }

    private fun newId(): String = UUID.randomUUID().toString().replace("-", "")

    companion object {
        /** Starts a server on 127.0.0.1 at [port], or a free port for 0. */
        @JvmStatic
        @JvmOverloads
        fun start(port: Int = 0): RecordingServer {
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            val server = RecordingServer(http)
            http.createContext("/") { server.handle(it) }
            http.start()
            return server
        }
    }
}
