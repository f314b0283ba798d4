/*
 * Runs SignalingClient against a SignalingServer started once per class on a free port over TLS.
 * Each test builds Peers, which collect incoming messages into a channel and join a room in a
 * shared IO scope, counting how often the join callback runs. aliceAndBob orders the two joins so
 * that Alice is sure to see Bob's Ping. The scope is cancelled after each test so reconnect loops
 * don't outlive it, and the class-wide 30 second timeout bounds any receive that never arrives.
 */
package ovh.devcraft.desktop.signalingclient

import SignalingServer
import io.ktor.websocket.close
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import ovh.devcraft.smo.FeatureState
import ovh.devcraft.webrtc.signaling.RoomMessage
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger

@Timeout(30)
class SignalingClientTest {
    companion object {
        /**
         * Port 0 lets the OS pick a free port; the socket is closed at once so the server can bind
         * it.
         */
        private val port = ServerSocket(0).use { it.localPort }
        private lateinit var server: SignalingServer

        @JvmStatic
        @BeforeAll
        fun startServer() {
            // The server writes its generated certificate into this file, and the trust store
            // points at it so clients accept the localhost certificate.
            val keyStore = File("target/signaling-test.jks")
            System.setProperty("javax.net.ssl.trustStore", keyStore.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
            server = SignalingServer(port, keyStore)
            server.start()
        }

        @JvmStatic
        @AfterAll
        fun stopServer() = server.stop()
    }

    private val scope = CoroutineScope(Dispatchers.IO)

    @AfterEach
    fun cancelPeers() = scope.cancel()

    private inner class Peer(val room: String, val name: String) {
        val client = SignalingClient("localhost:$port")
        val joins = AtomicInteger()
        // Unlimited, so the collector never suspends on send and no message is dropped before a
        // test receives it.
        val received = Channel<RoomMessage>(Channel.UNLIMITED)

        init {
            // UNDISPATCHED runs collect up to its first suspension right here, so the subscription
            // exists before the join below can bring in messages; init precedes joined in
            // declaration order.
            scope.launch(start = CoroutineStart.UNDISPATCHED) { client.messagesReceived.collect(received::send) }
        }

        // Completes only when connectAndManageReconnections returns, which the leave test awaits
        // after disconnectClient.
        val joined = scope.launch {
            client.connectAndManageReconnections(room, name) {
                joins.incrementAndGet()
                client.sendMessage(RoomMessage.Ping(room, name))
            }
        }
    }

    /** The server lists a peer from its first message on, so Bob joins once Alice is listed. */
    private suspend fun aliceAndBob(room: String): Pair<Peer, Peer> {
        val alice = Peer(room, "alice")
        // Polls every 10 ms until the server lists alice, which it does once her first Ping
        // arrives.
        while (server.rooms[room]?.containsKey("alice") != true) delay(10)
        val bob = Peer(room, "bob")
        assertEquals(RoomMessage.Ping(room, "bob"), alice.received.receive())
        return alice to bob
    }

    @Test
    fun `a peer that joins a room reaches the other peers`() = runBlocking {
        val (alice, bob) = aliceAndBob("room-join")
        assertEquals(listOf(1, 1), listOf(alice.joins.get(), bob.joins.get()))
        assertEquals(FeatureState.ENABLED, bob.client.connectionState.value)
    }

    @Test
    fun `a dropped socket reconnects and announces itself with a Ping instead of joining again`() = runBlocking {
        val (alice, bob) = aliceAndBob("room-drop")
        // Closing Bob's server-side session drops his socket; the expected Ping is his reconnect,
        // and joins staying at 1 shows the callback did not rerun.
        server.rooms.getValue("room-drop").getValue("bob").close()
        assertEquals(RoomMessage.Ping("room-drop", "bob"), alice.received.receive())
        assertEquals(1, bob.joins.get())
    }

    @Test
    fun `a peer that leaves is announced with PeerLeft and its join returns disabled`() = runBlocking {
        val (alice, bob) = aliceAndBob("room-leave")
        bob.client.disconnectClient()
        assertEquals(RoomMessage.PeerLeft("room-leave", "bob"), alice.received.receive())
        bob.joined.join()
        assertEquals(FeatureState.DISABLED, bob.client.connectionState.value)
    }

    @Test
    fun `messages sent in quick succession arrive in order`() = runBlocking {
        val (alice, bob) = aliceAndBob("room-order")
        // 100 Pings with distinct peer ids bob-0 to bob-99; comparing the whole list checks order
        // and that none were lost or duplicated.
        val sent = List(100) { RoomMessage.Ping("room-order", "bob-$it") }
        sent.forEach { bob.client.sendMessage(it) }
        assertEquals(sent, sent.map { alice.received.receive() })
    }

    @Test
    fun `an unreachable server is tried again until the peer leaves`() = runBlocking {
        // Takes a port from a socket that has just been closed, so nothing listens there and each
        // connect attempt fails.
        val client = SignalingClient("localhost:${ServerSocket(0).use { it.localPort }}")
        val joined = scope.async { client.connectAndManageReconnections("room-none", "bob") {} }
        // 1.5 seconds gives the client time for several attempts before it leaves.
        delay(1500)
        client.disconnectClient()
        joined.await()
        assertEquals(FeatureState.DISABLED, client.connectionState.value)
    }

    @Test
    fun `leaving without having joined only sets disabling`() = runBlocking {
        val client = SignalingClient("localhost:$port")
        client.disconnectClient()
        assertEquals(FeatureState.DISABLING, client.connectionState.value)
    }
}
