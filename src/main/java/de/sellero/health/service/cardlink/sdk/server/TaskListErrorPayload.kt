/*
 * Holds a task-list error report as a kotlinx.serialization data class whose fields are all
 * nullable.
 */
package de.sellero.health.service.cardlink.sdk.server

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so decoding accepts input that omits any of these keys.
 */
@Serializable
data class TaskListErrorPayload(
    val cardSessionId: String? = null,
    val status: Int? = null,
    val tistatus: String? = null,
    val rootcause: String? = null,
    val errormessage: String? = null,
)
