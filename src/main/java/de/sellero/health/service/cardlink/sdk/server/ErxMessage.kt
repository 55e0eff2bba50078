/*
 * Serializable message holding an optional list of ErxEntry items and a card session id, both null
 * when absent.
 */
package de.sellero.health.service.cardlink.sdk.server

import kotlinx.serialization.Serializable

@Serializable
data class ErxMessage(
    val erx: List<ErxEntry>? = null,
    val cardSessionId: String? = null,
)
