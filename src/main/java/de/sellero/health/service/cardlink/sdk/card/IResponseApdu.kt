/*
 * Read-only view of a response APDU's body, status bytes and raw encoding.
 */
package de.sellero.health.service.cardlink.sdk.card

interface IResponseApdu {
    val nr: Int
    val data: ByteArray
    val sw1: Int
    val sw2: Int
    val sw: Int
    val bytes: ByteArray
}
