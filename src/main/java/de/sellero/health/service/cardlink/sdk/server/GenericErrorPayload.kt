/*
 * Serializable error payload whose error text and stacktrace are both optional, defaulting to
 * null.
 */
package de.sellero.health.service.cardlink.sdk.server

import kotlinx.serialization.Serializable

@Serializable
data class GenericErrorPayload(
    val error: String? = null,
    val stacktrace: String? = null,
)
