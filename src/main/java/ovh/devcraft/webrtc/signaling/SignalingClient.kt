/*
 * Defines the signaling client contract, whose only operation is authenticating with a string
 * identifier.
 */
package ovh.devcraft.webrtc.signaling

interface SignalingClient {

    fun authenticate(id: String)

}
