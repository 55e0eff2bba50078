/*
 * Nested details held in EhexGenericError.error; each string field defaults to null.
 */
package de.sellero.health.service.cardlink.sdk.server

import kotlinx.serialization.Serializable

@Serializable
public data class EhexGenericErrorError(
    public val message: String? = null,
    public val code: String? = null,
    public val name: String? = null
)
