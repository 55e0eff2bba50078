/*
 * Read-only view of a command APDU's header, lengths, body and encoding.
 */
package de.sellero.health.service.cardlink.sdk.card

interface ICommandApdu {
    val cla: Int
    val ins: Int
    val p1: Int
    val p2: Int
    val nc: Int
    val ne: Int?
    val bytes: ByteArray
    val data: ByteArray
}
