/*
 * Messages exchanged within a room, each carrying its room and peer ids; the sealed serializable
 * hierarchy lets kotlinx.serialization encode which subtype was sent.
 */
package ovh.devcraft.webrtc.signaling

import kotlinx.serialization.Serializable

@Serializable
sealed class RoomMessage {
    abstract val roomUuid: String
    abstract val peerUuid: String

    @Serializable
    data class Ping(override val roomUuid: String, override val peerUuid: String) : RoomMessage()

    @Serializable
    data class PeerLeft(override val roomUuid: String, override val peerUuid: String) : RoomMessage()
}
