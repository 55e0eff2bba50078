/*
 * Serializable body that pairs a card session id with a response string.
 */
package de.sellero.health.service.cardlink.sdk.server

import kotlinx.serialization.Serializable

@Serializable
data class ApduResponsePayload(val cardSessionId: String, val response: String)
