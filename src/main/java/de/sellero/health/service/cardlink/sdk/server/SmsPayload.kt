/*
 * Serializable holder for the data used to send an SMS.
 */
package de.sellero.health.service.cardlink.sdk.server

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so decoding accepts input with any key missing.
 */
@Serializable
data class SmsPayload(
  val senderId: String? = null,
  val textTemplate: String? = null,
  val phoneNumber: String? = null,
  val textReassignmentTemplate: String? = null,
  val smsCode: String? = null
)
