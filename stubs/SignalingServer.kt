// Stand-in for the signaling server, which can't be had here. Over TLS WebSockets at /ws, it
// relays each RoomMessage to the other peers of its room, and closes the socket of a peer that left.

import io.ktor.network.tls.certificates.buildKeyStore
import io.ktor.network.tls.certificates.saveToFile
import io.ktor.serialization.kotlinx.KotlinxWebsocketSerializationConverter
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.engine.sslConnector
import io.ktor.server.netty.Netty
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.receiveDeserialized
import io.ktor.server.websocket.sendSerialized
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.close
import kotlinx.serialization.json.Json
import ovh.devcraft.webrtc.signaling.RoomMessage
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class SignalingServer(port: Int, keyStoreFile: File) {
    val rooms = ConcurrentHashMap<String, MutableMap<String, WebSocketServerSession>>()
    private val keyStore = buildKeyStore {
        certificate("signaling") {
            password = "changeit"
            domains = listOf("localhost")
        }
    }.also { it.saveToFile(keyStoreFile, "changeit") }
    private val server = embeddedServer(Netty, configure = {
        sslConnector(keyStore, "signaling", { "changeit".toCharArray() }, { "changeit".toCharArray() }) {
            this.port = port
        }
    }) {
        install(WebSockets) {
            contentConverter = KotlinxWebsocketSerializationConverter(Json)
        }
        routing {
            webSocket("/ws") {
                while (true) {
                    val message = receiveDeserialized<RoomMessage>()
                    val peers = rooms.getOrPut(message.roomUuid) { ConcurrentHashMap() }
                    peers[message.peerUuid] = this
                    // A peer whose socket dropped stays listed until it sends again.
                    peers.values.filter { it !== this }.forEach { runCatching { it.sendSerialized(message) } }
                    if (message is RoomMessage.PeerLeft) {
                        peers.remove(message.peerUuid)
                        return@webSocket close()
                    }
                }
            }
        }
    }

    fun start() {
        server.start()
    }

    fun stop() {
        server.stop()
    }
}
