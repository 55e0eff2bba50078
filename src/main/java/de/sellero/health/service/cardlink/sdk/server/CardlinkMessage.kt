/*
 * A kotlinx-serializable message shape in which the type string, compared against the constants
 * below, selects the kind of message. Every field is nullable and defaults to null, so a message
 * may leave out any field its type does not use.
 */
package de.sellero.health.service.cardlink.sdk.server

import kotlinx.serialization.Serializable

@Serializable
internal data class CardlinkMessage(
    val type: String? = null,
    val payload: String? = null,
    val slotId: Int? = null,
    val ctId: String? = null,
    val tokens: String? = null,
    val bundles: List<String>? = null
) {
    /**
     * The values the type field may hold. They are plain vals rather than const, so they are read
     * through the companion object.
     */
    companion object {
        val TYPE_REQUEST_SMS_CODE = "requestSMSCode"
        val TYPE_REQUEST_SMS_CODE_RESPONSE = "requestSMSCodeResponse"
        val TYPE_CONFIRM_SMS_CODE = "confirmSMSCode"
        val TYPE_CONFIRM_SMS_CODE_RESPONSE = "confirmSMSCodeResponse"
        val TYPE_REGISTER_EGK = "registerEGK"
        val TYPE_READY = "ready"
        val TYPE_GENERIC_ERROR_MESSAGE = "genericErrorMessage"
        val TYPE_INVALID_PAYLOAD_ERROR_MESSAGE = "invalidPayloadErrorMessage"
        val TYPE_SEND_APDU = "sendAPDU"
        val TYPE_SEND_APDU_RESPONSE = "sendAPDUResponse"
        val TYPE_RECEIVE_TASK_LIST_ERROR = "receiveTasklistError"

        val TYPE_TOKENS_FROM_AVS = "eRezeptTokensFromAVS"
        val TYPE_BUNDLES_FROM_AVS = "eRezeptBundlesFromAVS"
        val TYPE_EHEX_PRESCRIPTIONS = "erx"
    }
}
