/*
 * Exercises the Dgram and TcpSocket plugins over loopback. UDP runs against a peer socket on an
 * ephemeral port, and TCP runs against a one-connection ServerSocket. Requests go out through
 * page.post and answers are read one at a time with page.next. LISTEN is posted without a callback
 * uid, and each incoming message then arrives as its own answer carrying message, address and
 * port. A TCP OPEN answers with a CLOSE before its OPEN, so every open reads two answers.
 */
package com.zalnotec.instore

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class SocketPluginsTest {
    private val page = Page()
    /**
     * The five-second timeout makes a datagram that never arrives fail the receive instead of
     * hanging the test.
     */
    private val peer = DatagramSocket(0, InetAddress.getLoopbackAddress()).apply { soTimeout = 5000 }

    @After
    fun tearDown() {
        peer.close()
    }

    private fun fields(data: String?) = Json.parseToJsonElement(data!!).jsonObject

    /**
     * Binds an ephemeral port, reads its number and closes at once, leaving the port free for the
     * plugin to open.
     */
    private fun freeUdpPort() = DatagramSocket(0).use { it.localPort }

    private fun openDgram(): Int {
        val port = freeUdpPort()
        page.post("Dgram", "OPEN", """{"port":$port,"isBroadcast":false}""", "d1")
        assertTrue(page.next().success)
        return port
    }

    @Test
    fun dgramListensForDatagrams() {
        val port = openDgram()
        // With no callback uid, each datagram received later is delivered as a separate answer.
        page.post("Dgram", "LISTEN", callbackUid = null)
        val bytes = "ping".toByteArray()
        peer.send(DatagramPacket(bytes, bytes.size, InetAddress.getLoopbackAddress(), port))
        val message = fields(page.next().data)
        assertEquals("ping", message.getValue("message").jsonPrimitive.content)
        assertEquals("127.0.0.1", message.getValue("address").jsonPrimitive.content)
        assertEquals(peer.localPort, message.getValue("port").jsonPrimitive.int)
    }

    @Test
    fun dgramListeningAgainLosesNoDatagram() {
        val port = openDgram()
        page.post("Dgram", "LISTEN", callbackUid = null)
        // Lets the first listener block in receive, where the second LISTEN finds it.
        Thread.sleep(200)
        page.post("Dgram", "LISTEN", callbackUid = null)
        val sent = listOf("a", "b", "c", "d")
        // The answers are sorted because two listeners may hand the datagrams over in either
        // order. assertNoAnswer then shows that none was delivered twice.
        sent.forEach { peer.send(DatagramPacket(it.toByteArray(), 1, InetAddress.getLoopbackAddress(), port)) }
        val received = sent.map { fields(page.next().data).getValue("message").jsonPrimitive.content }
        assertEquals(sent, received.sorted())
        page.assertNoAnswer()
    }

    @Test
    fun dgramSendsADatagram() {
        openDgram()
        page.post("Dgram", "SEND", """{"message":"pong","address":"127.0.0.1","port":${peer.localPort}}""", "d2")
        val answer = page.next()
        assertTrue(answer.success)
        assertEquals("d2", answer.callbackUid)
        val packet = DatagramPacket(ByteArray(100), 100)
        peer.receive(packet)
        assertEquals("pong", String(packet.data, 0, packet.length))
    }

    @Test
    fun dgramClosesAndFreesThePort() {
        val port = openDgram()
        page.post("Dgram", "CLOSE", callbackUid = "d3")
        assertTrue(page.next().success)
        // Binding the same port again throws unless CLOSE released it.
        DatagramSocket(port).close()
    }

    @Test
    fun dgramRefusesATakenPortAndListeningBeforeOpen() {
        page.post("Dgram", "LISTEN", callbackUid = null)
        assertFalse(page.next().success)
        // The peer already holds this port, so OPEN fails with the message checked below.
        page.post("Dgram", "OPEN", """{"port":${peer.localPort},"isBroadcast":false}""", "d4")
        val answer = page.next()
        assertFalse(answer.success)
        assertTrue(answer.data!!.startsWith("Attempting to open socket failed"))
    }

    private fun openTcp(server: ServerSocket) {
        page.post("TcpSocket", "OPEN", """{"address":"127.0.0.1","port":${server.localPort}}""", "t1")
        assertEquals("CLOSE", page.next().action)
        val opened = page.next()
        assertEquals("OPEN", opened.action)
        assertTrue(opened.success)
    }

    @Test
    fun tcpListensLineByLine() {
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            openTcp(server)
            val connection = server.accept()
            page.post("TcpSocket", "LISTEN", callbackUid = null)
            // One write holding two newline-ended lines yields two answers, one per line, each
            // naming the server's port.
            connection.getOutputStream().write("first\nsecond\n".toByteArray())
            assertEquals("first", fields(page.next().data).getValue("message").jsonPrimitive.content)
            val second = fields(page.next().data)
            assertEquals("second", second.getValue("message").jsonPrimitive.content)
            assertEquals(server.localPort, second.getValue("port").jsonPrimitive.int)
            connection.close()
        }
    }

    @Test
    fun tcpSendsALine() {
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            openTcp(server)
            val connection = server.accept()
            page.post("TcpSocket", "SEND", """{"message":"order 7","address":"127.0.0.1","port":${server.localPort}}""", "t2")
            assertEquals("t2", page.next().callbackUid)
            assertEquals("order 7", connection.getInputStream().bufferedReader().readLine())
            // A zero linger makes close reset the connection. The pause lets the reset reach the
            // plugin's socket, so the next SEND fails.
            connection.setSoLinger(true, 0)
            connection.close()
            Thread.sleep(200)
            page.post("TcpSocket", "SEND", """{"message":"order 8","address":"127.0.0.1","port":${server.localPort}}""", "t3")
            assertFalse(page.next().success)
        }
    }

    @Test
    fun tcpClosesTheSocket() {
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            openTcp(server)
            val connection = server.accept()
            page.post("TcpSocket", "CLOSE", callbackUid = null)
            assertEquals("CLOSE", page.next().action)
            // read returning -1 means the plugin's CLOSE ended the stream.
            assertEquals(-1, connection.getInputStream().read())
        }
    }

    @Test
    fun tcpNeedsDataAndACallbackAndReportsARefusedConnection() {
        // Without data the OPEN fails, but it still answers under its callback uid t3.
        page.post("TcpSocket", "OPEN", null, "t3")
        val missing = page.next()
        assertFalse(missing.success)
        assertEquals("t3", missing.callbackUid)

        // The port is closed right after it is picked, so connecting to it is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        page.post("TcpSocket", "OPEN", """{"address":"127.0.0.1","port":$closedPort}""", "t4")
        // Reads and discards the CLOSE answer that comes before each OPEN answer.
        page.next()
        val refused = page.next()
        assertFalse(refused.success)
        assertTrue(refused.data!!.startsWith("Attempting to open socket failed"))

        // The .invalid name is reserved and never resolves. The 30-second wait leaves room for a
        // slow lookup to fail.
        page.post("TcpSocket", "OPEN", """{"address":"no-such-host.invalid","port":$closedPort}""", "t5")
        page.next()
        val unknown = page.next(30000)
        assertEquals("OPEN" to false, unknown.action to unknown.success)
    }
}
