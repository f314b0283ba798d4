/*
 * Describes a signaling client: connectionState reports its FeatureState, messagesReceived streams
 * incoming RoomMessages, and sendMessage and disconnectClient act on the connection that
 * connectAndManageReconnections keeps for one room and peer.
 */
package ovh.devcraft.desktop.webrtc.mesh

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import ovh.devcraft.smo.FeatureState
import ovh.devcraft.webrtc.signaling.RoomMessage

interface SignalingClientInterface {
    val connectionState: StateFlow<FeatureState>
    val messagesReceived: SharedFlow<RoomMessage>

    suspend fun sendMessage(roomMessage: RoomMessage)

    suspend fun disconnectClient()

    suspend fun connectAndManageReconnections(roomUuid: String, peerUuid: String, onInitialSignalisationConnected: suspend () -> Unit)
}
