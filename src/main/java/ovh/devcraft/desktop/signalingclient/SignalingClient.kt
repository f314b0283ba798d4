package ovh.devcraft.desktop.signalingclient

import io.ktor.client.HttpClient
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.receiveDeserialized
import io.ktor.client.plugins.websocket.sendSerialized
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.serialization.kotlinx.KotlinxWebsocketSerializationConverter
import io.ktor.websocket.close
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import ovh.devcraft.desktop.log.Log
import ovh.devcraft.desktop.webrtc.mesh.SignalingClientInterface
import ovh.devcraft.smo.FeatureState
import ovh.devcraft.webrtc.signaling.RoomMessage

class SignalingClient(private val host: String) : SignalingClientInterface {
    companion object {
        /**
         * Held in the companion, so this one switch gates the debug logging of every instance.
         */
        private val VERBOSE = MutableStateFlow(true)
    }
    override val connectionState = MutableStateFlow(FeatureState.DISABLED)
    private val client = MutableStateFlow<HttpClient?>(null)
    private val exceptionHandler = CoroutineExceptionHandler { _, exception ->
        println("Exception handler: $exception")
    }
    /**
     * With no replay, anything emitted while no collector is subscribed is dropped. With a
     * collector, up to 10 messages are buffered before emit suspends.
     */
    val messagesToSend =
        MutableSharedFlow<RoomMessage>(extraBufferCapacity = 10)
    override val messagesReceived =
        MutableSharedFlow<RoomMessage>(extraBufferCapacity = 10)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + exceptionHandler)
    private var sendMessagesJob: Job? = null
    private val requestedDisconnection = MutableStateFlow(false)
    /**
     * Room uuid and local peer uuid of the running connection loop. It is null before the loop
     * starts and again after it ends.
     */
    private val currentRoomPeer = MutableStateFlow<Pair<String, String>?>(null)

    override suspend fun sendMessage(roomMessage: RoomMessage) {
        if (VERBOSE.value)
            Log.d("Sending signaling message")
        // Emitting from the scope means the caller never waits on a full buffer. It also means the
        // message may not be queued yet when this returns. Starting undispatched keeps the order.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            messagesToSend.emit(roomMessage)
        }
    }

    override suspend fun disconnectClient() {
        connectionState.update { FeatureState.DISABLING }
        // The loop stops once the current session ends, also between sessions, where no sender
        // is subscribed and PeerLeft is dropped. With no current room nothing is queued.
        currentRoomPeer.value?.let { (roomUuid, localPeerUuid) ->
            requestedDisconnection.update { true }
            messagesToSend.emit(RoomMessage.PeerLeft(roomUuid, localPeerUuid))
        }
    }


    override suspend fun connectAndManageReconnections(roomUuid: String, peerUuid: String, onInitialSignalisationConnected: suspend () -> Unit) {
        currentRoomPeer.update { Pair(roomUuid, peerUuid) }
        requestedDisconnection.update { false }
        // The first session runs the callback. Later sessions only send a Ping.
        var hasRanOnConnected = false
        // Each pass is one session. When the socket ends or can't connect, a new client connects,
        // until the peer leaves.
        while (requestedDisconnection.value == false) {
            Log.d("Creating HttpClient for signaling")
            client.value = HttpClient {
                followRedirects = true
                install(WebSockets) {
                    contentConverter = KotlinxWebsocketSerializationConverter(Json)
                }
                install(Logging) {
                    level = LogLevel.INFO
                }
            }
            runCatching { client.value?.webSocket("wss://${host}/ws") {
                connectionState.update { FeatureState.ENABLED }
                Log.d("Signaling client connected")

                // Cancelling the previous session's sender keeps a single collector writing to the
                // socket.
                sendMessagesJob?.cancel()
                sendMessagesJob = scope.launch {

                    if (VERBOSE.value)
                        Log.d("start collecting signaling messages to send")
                    messagesToSend.collect {
                        if (VERBOSE.value)
                            Log.d("Sending signaling: $it")
                        runCatching {
                            sendSerialized(it)
                        }.onFailure { e: Throwable ->
                            this@webSocket.close()
                            sendMessagesJob?.cancel()
                            Log.w("Connection (signaling) closed by server (onWrite) $e")
                        }.onSuccess { _ ->
                            if (it is RoomMessage.PeerLeft) {
                                if (VERBOSE.value)
                                    Log.d("Processing disconnect signaling message")
                                // Pushes the PeerLeft frame out before the flag is raised. The
                                // outer loop reads that flag only after this session ends.
                                flush()
                                requestedDisconnection.update { true }
                            }
                        }
                    }
                }

                // Wait until the sending collector is subscribed, otherwise emitted messages would be dropped
                if (VERBOSE.value)
                    Log.d("Start active wait on sendmsg flow subscriber")
                while (messagesToSend.subscriptionCount.value == 0) {
                    delay(10)
                }
                if (VERBOSE.value)
                    Log.d("Done active wait on sendmsg flow subscriber")
                // If a disconnect was requested during the wait, the session returns without
                // running the callback or sending a Ping. The loop condition then ends the loop.
                if (requestedDisconnection.value) return@webSocket
                if (hasRanOnConnected)
                    // Sent on reconnects, with the same room and peer ids passed to this call.
                    messagesToSend.emit(RoomMessage.Ping(roomUuid, peerUuid))
                else
                    onInitialSignalisationConnected()
                hasRanOnConnected = true

                try {
                    while (isActive) {
                        val message = receiveDeserialized<RoomMessage>()
                        if (VERBOSE.value)
                            Log.d("Received signaling: $message")
                        messagesReceived.emit(message)
                    }
                } catch (t: Throwable) {
                    // After a read error the socket is closed and its close reason awaited. The
                    // client is closed and the sender cancelled. The block then returns normally,
                    // so the next pass starts without the one-second delay.
                    this@webSocket.close()
                    closeReason.await()
                    client.value?.close()
                    sendMessagesJob?.cancel()
                    Log.d("Connection (signaling) closed by server (onRead) $t")
                }
            } }.onFailure { e ->
                client.value?.close()
                Log.w("Connection (signaling) failed $e")
                delay(1000)
            }
        }
        // Runs only once the loop sees requestedDisconnection. It releases the client and sender
        // and clears the room, so a later disconnectClient queues nothing.
        connectionState.update { FeatureState.DISABLED }
        client.value?.close()
        client.value = null
        Log.d("Disconnected by signaling client, cancel sending job")
        sendMessagesJob?.cancel()
        currentRoomPeer.update { null }
    }
}
