// The library's start: joins each peer to a room on the stand-in signaling server of stubs/, then
// has each leave in turn. Arguments: a room id, then the peer ids.

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import ovh.devcraft.desktop.signalingclient.SignalingClient
import ovh.devcraft.webrtc.signaling.RoomMessage
import java.io.File

fun main(args: Array<String>) = runBlocking {
    val room = args[0]
    val keyStore = File("target/signaling.jks")
    System.setProperty("javax.net.ssl.trustStore", keyStore.path)
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
    val server = SignalingServer(8443, keyStore)
    server.start()

    val clients = args.drop(1).associateWith { SignalingClient("localhost:8443") }
    val joins = clients.mapValues { (peer, client) ->
        launch(Dispatchers.IO) { client.messagesReceived.collect { println("$peer received $it") } }
        launch(Dispatchers.IO) {
            client.connectAndManageReconnections(room, peer) { client.sendMessage(RoomMessage.Ping(room, peer)) }
        }
    }
    delay(2000)
    clients.forEach { (peer, client) ->
        client.disconnectClient()
        joins.getValue(peer).join()
        println("$peer is ${client.connectionState.value}")
    }
    server.stop()
    coroutineContext.cancelChildren()
}
