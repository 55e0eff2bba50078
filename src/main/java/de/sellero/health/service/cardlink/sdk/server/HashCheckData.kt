/*
 * Serializable wrapper for a single required hcv string; decoding fails if the field is missing.
 */
package de.sellero.health.service.cardlink.sdk.server

import kotlinx.serialization.Serializable

@Serializable
data class HashCheckData(val hcv: String)
