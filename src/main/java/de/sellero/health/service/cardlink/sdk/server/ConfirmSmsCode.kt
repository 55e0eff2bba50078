/*
 * Serializable class that holds a single result string.
 */
package de.sellero.health.service.cardlink.sdk.server

import kotlinx.serialization.Serializable

@Serializable
data class ConfirmSmsCode(val result: String)
