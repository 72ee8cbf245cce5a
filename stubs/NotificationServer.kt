/*
 * Stand-in for the app's notification server, on 127.0.0.1 and the JDK's built-in HTTP server.
 *   GET  /api/notifications/poll  200 {"notifications":[...]}: the items stored for everyone and
 *                                 those stored for the user in the x-user-id header, oldest first
 *   POST /api/notifications       stores one item {"id","title","messageBn","messageEn"}, with an
 *                                 optional "userId" it is meant for
 *   GET  /files/NAME              the file NAME from the folder given at start
 *   anything else                 404
 * Start: main(port, folder); see README.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress

class NotificationServer(port: Int, private val folder: File) {
    /** Stored items, oldest first, each with the user it is meant for (null: everyone). */
    private val items = mutableListOf<Pair<String?, JSONObject>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val file = File(folder, path.removePrefix("/files/"))
        when {
            exchange.requestMethod == "GET" && path == "/api/notifications/poll" -> {
                val user = exchange.requestHeaders.getFirst("x-user-id")
                val list = synchronized(items) { items.filter { it.first == null || it.first == user }.map { it.second } }
                send(exchange, 200, JSONObject().put("notifications", JSONArray(list)).toString().toByteArray())
            }
            exchange.requestMethod == "POST" && path == "/api/notifications" -> {
                val item = JSONObject(exchange.requestBody.readBytes().decodeToString())
                val user = item.remove("userId") as String?
                synchronized(items) { items += user to item }
                send(exchange, 201, item.toString().toByteArray())
            }
            exchange.requestMethod == "GET" && path.startsWith("/files/") && file.isFile ->
                send(exchange, 200, file.readBytes())
            else -> send(exchange, 404, ByteArray(0))
        }
    }

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray) {
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.write(body)
    }
}

fun main(args: Array<String>) {
    val server = NotificationServer(args[0].toInt(), File(args[1]))
    println("Notification server stand-in on ${server.url}, files from ${File(args[1]).absolutePath}")
    Thread.currentThread().join()
}
