/*
 * Concrete response type; ERROR is a shared instance holding only status word 0x6200.
 */
package de.sellero.health.service.cardlink.sdk.card

class ResponseApdu(apdu: ByteArray) : AbstractResponseApdu(apdu) {
    companion object {
        val ERROR = ResponseApdu(byteArrayOf(0x62.toByte(), 0x00.toByte()))
    }
}
