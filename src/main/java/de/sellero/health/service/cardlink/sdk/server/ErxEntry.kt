/*
 * Serializable value holder grouping six nullable string fields, all absent unless supplied.
 */
package de.sellero.health.service.cardlink.sdk.server

import kotlinx.serialization.Serializable

/**
 * Because every property defaults to null, kotlinx.serialization decoding accepts input that omits
 * any of these fields.
 */
@Serializable
data class ErxEntry(
  val accessCode: String? = null,
  val eprescription: String? = null,
  val taskId: String? = null,
  val taskbundle: String? = null,
  val prescriptionId: String? = null,
  val token: String? = null,
)
