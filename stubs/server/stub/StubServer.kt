// Stand-in for the SDK's backend, which cannot be had here: a small HTTP server on loopback that
// answers every route the SDK calls. It keeps what it is sent per app id, answers the config set
// for an app id, and serves the in-app campaigns of the data file given at its start, with the
// media in the folder "media" beside it ("{BASE_URL}" in a payload is its own URL). Tests and the
// README's start run it; the app reaches it through the base URL setting.
package stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import crypto.CryptoManager
import encryption.EncryptionAlgorithm
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream

class StubServer(campaignsFile: File? = null) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    private val campaigns = campaignsFile?.let { JSONObject(it.readText()) } ?: JSONObject()

    /** The media the campaigns use, in the folder "media" beside the data file. */
    private val mediaDir = campaignsFile?.parentFile?.let { File(it, "media") }

    private val configs = mutableMapOf<String, JSONObject>()

    private val tokens = mutableMapOf<String, String>()

    /** What was sent, by kind ("device", "report", "log", "delete", "config", "inapp_meta", ...). */
    private val received = mutableMapOf<String, CopyOnWriteArrayList<Received>>()

    /** While set, every route answers with this status code. */
    @Volatile
    var failWithStatus: Int? = null

    /** The network encryption key (Base64 of an AES-256 key) that bodies marked "MOE-PAYLOAD-ENC" are decrypted with. */
    @Volatile
    var encryptionKey: String? = null

    class Received(val appId: String?, val path: String, val headers: Map<String, String>, val body: JSONObject?)

    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}/"

    fun start(): StubServer = apply {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (throwable: Throwable) {
                respond(exchange, 500, JSONObject().put("description", throwable.toString()))
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    fun setConfig(appId: String, config: JSONObject) = synchronized(configs) { configs[appId] = config }

    fun received(kind: String): List<Received> = received[kind] ?: emptyList()

    private fun record(kind: String, appId: String?, exchange: HttpExchange, body: JSONObject?) {
        val headers = exchange.requestHeaders.entries.associate { it.key to it.value.joinToString(",") }
        synchronized(received) { received.getOrPut(kind) { CopyOnWriteArrayList() } }
            .add(Received(appId, exchange.requestURI.path, headers, body))
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/')
        val body = readBody(exchange)
        failWithStatus?.let { return respond(exchange, it, JSONObject().put("description", "failing on purpose")) }
        val appIdOfQuery = body?.optJSONObject("query_params")?.optString("app_id")
            ?: exchange.requestHeaders.getFirst("MOE-APPKEY")
        val ok = JSONObject().put("result", "success")
        when {
            path.startsWith("media/") -> {
                val file = mediaDir?.let { File(it, path.removePrefix("media/")) }
                if (file?.isFile == true) respond(exchange, 200, file.readBytes()) else respond(exchange, 404, JSONObject())
            }
            path == "gatekeepersdk/v1/authenticate" -> {
                val appId = body?.optJSONObject("data")?.optString("app_key")
                val token = UUID.randomUUID().toString()
                synchronized(tokens) { tokens[token] = appId ?: "" }
                record("authenticate", appId, exchange, body)
                respond(exchange, 200, JSONObject().put("data", JSONObject().put("token", token)))
            }
            path == "gatekeepersdk/v1/verify" -> {
                val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                record("verify", synchronized(tokens) { tokens[token] }, exchange, body)
                respond(exchange, if (synchronized(tokens) { tokens.containsKey(token) }) 200 else 401, ok)
            }
            path.startsWith("v2/sdk/device/") -> {
                record("device", path.substringAfterLast('/'), exchange, body)
                respond(exchange, 200, ok)
            }
            path.startsWith("v2/sdk/report/") -> {
                record("report", path.substringAfterLast('/'), exchange, body)
                respond(exchange, 200, ok)
            }
            path == "integration/send_report_add_call" -> {
                record("report", appIdOfQuery, exchange, body)
                respond(exchange, 200, ok)
            }
            path.startsWith("v1/sdk_logging/android/") -> {
                record("log", path.substringAfterLast('/'), exchange, body)
                respond(exchange, 200, ok)
            }
            path == "v1/sdk/customer/delete" -> {
                record("delete", appIdOfQuery, exchange, body)
                respond(exchange, 200, ok)
            }
            path.startsWith("v3/sdkconfig/android") -> {
                val appId = path.substringAfterLast('/')
                record("config", appId, exchange, body)
                val config = synchronized(configs) { configs[appId] } ?: JSONObject()
                respond(exchange, 200, JSONObject().put("data", config))
            }
            path == "v3/campaigns/inapp/live" -> {
                record("inapp_meta", appIdOfQuery, exchange, body)
                respond(
                    exchange, 200, JSONObject()
                        .put("campaigns", campaigns.optJSONArray("campaigns") ?: JSONArray())
                        .put("sync_interval", campaigns.optLong("sync_interval", 3600))
                        .put("min_delay_btw_inapps", campaigns.optLong("min_delay_btw_inapps", 0))
                )
            }
            path == "v3/campaigns/inapp/live/stats" -> {
                record("inapp_stats", appIdOfQuery, exchange, body)
                respond(exchange, 200, ok)
            }
            path == "v3/campaigns/inapp/test/events" -> {
                record("inapp_test_events", appIdOfQuery, exchange, body)
                respond(exchange, 200, ok)
            }
            path.startsWith("v3/campaigns/inapp/live/") || path.startsWith("v3/campaigns/inapp/test/") -> {
                val kind = if (path.contains("/test/")) "inapp_test_campaign" else "inapp_campaign"
                record(kind, appIdOfQuery, exchange, body)
                val payload = campaigns.optJSONObject("payloads")?.optJSONObject(path.substringAfterLast('/'))
                if (payload == null) {
                    respond(exchange, 404, JSONObject().put("description", "No campaign with this id"))
                } else {
                    respond(exchange, 200, JSONObject(payload.toString().replace("{BASE_URL}", baseUrl)))
                }
            }
            else -> respond(exchange, 404, JSONObject().put("description", "No route $path"))
        }
    }

    private fun readBody(exchange: HttpExchange): JSONObject? {
        val stream = if (exchange.requestHeaders.getFirst("Content-Encoding") == "gzip") {
            GZIPInputStream(exchange.requestBody)
        } else {
            exchange.requestBody
        }
        val text = stream.use { it.readBytes().toString(Charsets.UTF_8) }
        if (text.isBlank()) return null
        if (exchange.requestHeaders.getFirst("MOE-PAYLOAD-ENC") != "true") return JSONObject(text)
        // The body is {"data": the payload encrypted with AES-256-GCM, as crypto.CryptoManager writes it}.
        val key = Base64.getDecoder().decode(encryptionKey)
        return JSONObject(CryptoManager.decrypt(EncryptionAlgorithm.AES_256_GCM, key, JSONObject(text).getString("data")))
    }

    private fun respond(exchange: HttpExchange, status: Int, body: JSONObject) {
        exchange.responseHeaders.add("Content-Type", "application/json")
        respond(exchange, status, body.toString().toByteArray(Charsets.UTF_8))
    }

    private fun respond(exchange: HttpExchange, status: Int, bytes: ByteArray) {
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
