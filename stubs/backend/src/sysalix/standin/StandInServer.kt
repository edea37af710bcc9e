// Stand-in for the SysaLix backend (not the real server): serves StandInBackend over HTTP on a loopback port.
package sysalix.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import java.net.InetAddress
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.Executors

/**
 * HTTP front of [StandInBackend] on 127.0.0.1 (the JDK's com.sun.net.httpserver). Requests are handled one
 * at a time against the shared in-memory state. Start in-process with [start]; [main] runs it as a process.
 */
class StandInServer(val backend: StandInBackend, port: Int = 0, private val downloads: File? = null) {
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = server.address.port
    /** The base URL to give the app, ending in "/". */
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    fun start(): StandInServer {
        server.executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "standin").apply { isDaemon = true } }
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
        backend.origin = "http://127.0.0.1:$port"
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        val method = exchange.requestMethod
        if (method == "GET" && path.startsWith(DOWNLOADS)) return download(exchange, path.removePrefix(DOWNLOADS))
        var status = 200
        val answer: JsonObject = try {
            val candidates = (backend.routes + backend.adminRoutes).mapNotNull { route ->
                route.pattern.matchEntire(path)?.let { route to it }
            }
            val (route, match) = candidates.firstOrNull { it.first.method == method }
                ?: throw if (candidates.isEmpty()) Refusal(404, "not_found", "No such route.") else Refusal(405, "method_not_allowed", "Method not allowed.")
            val text = exchange.requestBody.readBytes().decodeToString()
            val body = if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text) as? JsonObject
                ?: throw Refusal(400, "invalid_request", "Body must be a JSON object.")
            synchronized(backend) {
                val device = if (route.auth) {
                    backend.authenticate(exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim())
                } else {
                    null
                }
                val args = match.groupValues.drop(1).map { java.net.URLDecoder.decode(it, "UTF-8") }
                route.handle(StandInBackend.Req(device, body, args))
            }
        } catch (r: Refusal) {
            status = r.status
            obj("ok" to false, "error" to r.message, "code" to r.code)
        } catch (e: Exception) {
            status = 500
            obj("ok" to false, "error" to "Server error.", "code" to "server_error")
        }
        val bytes = answer.toString().encodeToByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
        println("standin $method $path -> $status")
    }

    /** An update APK from the [downloads] folder, at the path the app's update trust rule accepts. */
    private fun download(exchange: HttpExchange, name: String) {
        val file = downloads?.resolve(name)?.takeIf { '/' !in name && it.isFile }
        if (file == null) {
            exchange.sendResponseHeaders(404, -1)
        } else {
            exchange.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
            exchange.sendResponseHeaders(200, file.length())
            file.inputStream().use { it.copyTo(exchange.responseBody) }
        }
        println("standin GET $DOWNLOADS$name -> ${if (file == null) 404 else 200}")
    }

    private companion object {
        const val DOWNLOADS = "/downloads/android/"
    }
}

/**
 * Runs the stand-in until killed. Arguments:
 * `port=8765 code=<SETUPCODE>:<HOST|GUEST>:<display name>:<network> ... advanced-pin=<pin> kiosk-exit-pin=<pin>`
 * `downloads=<folder>` (update APKs served at /downloads/android/<file name>).
 */
fun main(args: Array<String>) {
    val options = args.map { it.substringBefore('=') to it.substringAfter('=', "") }
    val codes = options.filter { it.first == "code" }.map {
        val (code, role, name, network) = it.second.split(':', limit = 4).also { p -> require(p.size == 4) { "code=CODE:ROLE:NAME:NETWORK" } }
        SetupCodeSpec(code, role, name, network)
    }
    fun opt(name: String) = options.lastOrNull { it.first == name }?.second
    val server = StandInServer(
        StandInBackend(codes, advancedPin = opt("advanced-pin").orEmpty(), kioskExitPin = opt("kiosk-exit-pin").orEmpty()),
        opt("port")?.toInt() ?: 8765,
        opt("downloads")?.let(::File),
    ).start()
    println("SysaLix backend stand-in listening on ${server.baseUrl} with ${codes.size} setup code(s)")
    Thread.currentThread().join()
}
