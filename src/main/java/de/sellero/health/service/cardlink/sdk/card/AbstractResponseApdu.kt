/*
 * Wraps a card response in a private byte copy whose last two bytes are the status word; getters
 * read that copy, and data and bytes return fresh copies.
 */
package de.sellero.health.service.cardlink.sdk.card

open class AbstractResponseApdu(apdu: ByteArray) : IResponseApdu {

    private val apdu: ByteArray

    init {
        // With exactly two bytes, nr is zero and data is empty.
        require(apdu.size >= 2) {
            "Response APDU must not have less than 2 bytes (status bytes SW1, SW2)"
        }
        this.apdu = apdu.copyOf()
    }

    override val nr: Int
        get() = apdu.size - 2

    override val data: ByteArray
        get() = apdu.copyOf(apdu.size - 2)

    override val sw1: Int
        get() = apdu[apdu.size - 2].toInt() and 0xff

    override val sw2: Int
        get() = apdu[apdu.size - 1].toInt() and 0xff

    /**
     * Combines the status bytes big-endian, e.g. sw1 0x90 and sw2 0x00 give 0x9000.
     */
    override val sw: Int
        get() = sw1 shl 8 or sw2

    override val bytes: ByteArray
        get() = apdu.copyOf()

    override fun equals(other: Any?) = when {
        this === other -> true
        other !is AbstractResponseApdu -> false
        else -> apdu.contentEquals(other.apdu)
    }

    override fun hashCode(): Int {
        return apdu.contentHashCode()
    }
}
