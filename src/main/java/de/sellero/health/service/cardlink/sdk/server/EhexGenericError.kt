/*
 * Serializable error payload; every field defaults to null, so decoding tolerates missing keys.
 */
package de.sellero.health.service.cardlink.sdk.server

import kotlinx.serialization.Serializable

@Serializable
public data class EhexGenericError(
    public val error: EhexGenericErrorError? = null,
    public val cardSessionId: String? = null,
    public val type: String? = null
)
