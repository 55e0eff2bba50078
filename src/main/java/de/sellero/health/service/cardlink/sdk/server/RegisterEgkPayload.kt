/*
 * Plain data holder that kotlinx.serialization encodes and decodes, pairing string card fields
 * with a nested HashCheckData.
 */
package de.sellero.health.service.cardlink.sdk.server

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails if any field is missing; only x509AuthRSA accepts
 * null.
 */
@Serializable
data class RegisterEgkPayload(
    val cardSessionId: String,
    val gdo: String,
    val atr: String,
    val cardVersion: String,
    val x509AuthRSA: String?,
    val x509AuthECC: String,
    val cvcAuth: String,
    val cvcCA: String,
    val client: String,
    val hashCheckData: HashCheckData
)
