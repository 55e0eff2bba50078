/*
 * Represents one outgoing cardlink message whose type string decides which optional fields are
 * filled. The companion factories take the type from CardlinkMessage constants and leave any
 * unused fields null.
 */
package de.sellero.health.service.cardlink.sdk.server

import kotlinx.serialization.Serializable

@Serializable
data class CardlinkRequest(
    val type: String,
    val senderId: String? = null,
    val textTemplate: String? = null,
    val phoneNumber: String? = null,
    val textReassignmentTemplate: String? = null,
    val smsCode: String? = null
) {
    companion object {
        /**
         * Fills the sender, the phone number and both text templates, and leaves smsCode null.
         */
        fun requestSMSCode(
            senderId: String,
            textTemplate: String,
            phoneNumber: String,
            textReassignmentTemplate: String
        ) = CardlinkRequest(
            type = CardlinkMessage.TYPE_REQUEST_SMS_CODE,
            senderId = senderId,
            textTemplate = textTemplate,
            phoneNumber = phoneNumber,
            textReassignmentTemplate = textReassignmentTemplate
        )

        /**
         * Sets only the confirm type and smsCode, so every other field stays null.
         */
        fun confirmSMSCode(smsCode: String) = CardlinkRequest(
            type = CardlinkMessage.TYPE_CONFIRM_SMS_CODE,
            smsCode = smsCode
        )
    }
}
