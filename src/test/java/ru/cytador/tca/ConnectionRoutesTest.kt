/*
 * Runs an in-process Socket.IO server on a loopback port and drives the page's connection calls
 * against it. The page opens a connection, receives the two events the server sends on connect,
 * emits a plain event and one that waits for an acknowledgement, then closes. What reaches the
 * page is read from its event stream, and what reaches the server is collected in received.
 */
package ru.cytador.tca

import com.google.gson.Gson
import com.google.gson.JsonParser
import io.socket.engineio.server.EngineIoServer
import io.socket.socketio.server.SocketIoServer
import io.socket.socketio.server.SocketIoSocket
import jakarta.servlet.http.HttpServlet
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import java.net.InetSocketAddress
import java.util.Collections
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.servlet.ServletContextHandler
import org.eclipse.jetty.servlet.ServletHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.cytador.tca.openapi.Connect
import ru.cytador.tca.openapi.Emit
import ru.cytador.tca.openapi.ResponseConnect

@RunWith(RobolectricTestRunner::class)
class ConnectionRoutesTest {
    /**
     * Synchronized because server handlers add to it on server threads while the test thread reads
     * it.
     */
    private val received = Collections.synchronizedList(mutableListOf<String>())
    private val engineIo = EngineIoServer()
    /**
     * Port 0 lets the system pick a free port; the test reads it back from server.uri.
     */
    private val server = Server(InetSocketAddress("127.0.0.1", 0)).apply {
        SocketIoServer(engineIo).namespace("/").on("connection") { args ->
            val socket = args[0] as SocketIoSocket
            socket.on("note") { received.add(it[0].toString()) }
            // The last argument is the acknowledgement callback. The reply embeds the first
            // argument, so "q" comes back as "answer to q", which proves the round trip.
            socket.on("ask") { (it.last() as SocketIoSocket.ReceivedByLocalAcknowledgementCallback).sendAcknowledgement("answer to ${it[0]}") }
            // Both events are sent as soon as the socket connects, in this order, and the test
            // expects that same order.
            socket.send("hello", "one")
            socket.send("news", "two")
        }
        handler = ServletContextHandler().apply {
            addServlet(ServletHolder(object : HttpServlet() {
                override fun service(request: HttpServletRequest, response: HttpServletResponse) = engineIo.handleRequest(request, response)
            }), "/socket.io/*")
        }
        // Each test instance starts its own server at construction, and stop shuts it down after
        // the test.
        start()
    }

    @After
    fun stop() {
        server.stop()
        engineIo.shutdown()
    }

    @Test
    fun connectionOpensCarriesEventsEmitsAndCloses() {
        // The event stream is opened before createConnection, so it is already listening when the
        // connect event is sent.
        val page = TestPage(TestDevice.openMainScreen())
        val events = page.Events()
        val opened = Gson().fromJson(page.call("createConnection", Connect("http://127.0.0.1:${server.uri.port}")), ResponseConnect::class.java)
        assertEquals("OPEN", opened.status)
        assertEquals("connect", JsonParser.parseString(events.await("connection")).asJsonObject["code"].asString)

        // Server events arrive asynchronously, so the test waits for both before comparing.
        TestDevice.waitFor { events.all("onAnyConnection").size == 2 }
        assertEquals(listOf("hello" to "one", "news" to "two"), events.all("onAnyConnection").map {
            JsonParser.parseString(it).asJsonObject.let { e -> e["ev"].asString to e["data"].asString } })

        page.call("emitConnection", Emit(opened.uuid, "note", "from page"))
        TestDevice.waitFor { received.isNotEmpty() }
        assertEquals("from page", received.single())
        val ack = JsonParser.parseString(page.call("emitWithAckConnection", Emit(opened.uuid, "ask", "q"))).asJsonObject
        assertEquals("answer to q", ack["data"].asString)

        // closeConnection takes the same object open returned, with its uuid, and a disconnect
        // event should follow on the connection stream.
        assertEquals("CLOSED", Gson().fromJson(page.call("closeConnection", opened), ResponseConnect::class.java).status)
        TestDevice.waitFor { events.all("connection").any { it.contains("disconnect") } }
    }
}
