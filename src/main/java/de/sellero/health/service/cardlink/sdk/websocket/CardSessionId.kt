package de.sellero.health.service.cardlink.sdk.websocket

/**
 * Represents a card session ID, which is optional.
 */
data class CardSessionId(val cardSessionId: String?)
