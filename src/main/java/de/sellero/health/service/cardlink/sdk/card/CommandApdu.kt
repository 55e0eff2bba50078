/*
 * Builds command APDUs from header fields, an optional body and an expected response length, and
 * parses raw command bytes back into them. fromBytes reads the four header bytes and gets the body
 * through getAPDUData, which sizes it with getAPDULength in short or extended form. It then takes
 * Le from getExpectedLength when there is no body, or from the last byte for one data command.
 * toPrettyString names a few known instructions and appends p1 and p2.
 */
package de.sellero.health.service.cardlink.sdk.card

import io.ktor.util.hex

class CommandApdu(
    cla: Int,
    ins: Int,
    p1: Int,
    p2: Int,
    data: ByteArray? = null,
    ne: Int? = null
) : AbstractCommandApdu() {

    init {
        // Ne must lie in 0..65536 or be null; null is handed to setNe unchanged.
        require(ne == null || ne <= 65536 && ne >= 0) {
            "expected command response length ne out of bounds, must not be less than 0 and not more than 65536"
        }
        setHeader(cla, ins, p1, p2)

        if (data != null) {
            setData(data)
        }
        setNe(ne)
    }

    fun toPrettyString(): String {
        val b: StringBuilder = StringBuilder()

        // cla and ins
        if (0x00.compareTo(this.cla) == 0) {
            when (this.ins) {
                0x22 -> b.append("MANAGE SECURITY ENVIRONMENT")
                0x82 -> b.append("EXTERNAL AUTHENTICATE")
                0x84 -> b.append("GET CHALLENGE")
                0x88 -> b.append("INTERNAL AUTHENTICATE")
                0xa4 -> b.append("SELECT")
                0xb0 -> b.append("READ BINARY")
                0xd6 -> b.append("UPDATE BINARY")
                0xE2 -> b.append("APPEND RECORD")
                else -> {
                    // An unknown instruction prints class and instruction as lowercase hex, e.g.
                    // class 0 and ins 0x0e give 000e.
                    b.append(hex(byteArrayOf(cla.toByte(), ins.toByte())))
                }
            }
            b.append(' ')
        } else if (0x80.compareTo(this.cla) == 0) {
            when (this.ins) {
                0xca -> {
                    b.append("LIST PUBLIC KEY")
                }

                else -> {
                    b.append(hex(byteArrayOf(cla.toByte(), ins.toByte())))
                }
            }
            b.append(' ')
        } else {
            b.append(hex(byteArrayOf(this.cla.toByte(), ins.toByte())))
            b.append(' ')
        }

        // p1 and p2
        b.append(
            "p1: " + hex(
                byteArrayOf(
                    this.p1.toByte()
                )
            ) + " "
        )
            .append(
                "p2: " + hex(
                    byteArrayOf(
                        this.p2.toByte()
                    )
                ) + " "
            )

        // Output ends with a space, e.g. SELECT p1: 04 p2: 00 followed by a trailing blank.
        return b.toString()
    }

    companion object {

        fun fromBytes(bytes: ByteArray): CommandApdu {
            val cla = bytes[0].toInt() and 0xff
            val ins = bytes[1].toInt() and 0xff
            val p1 = bytes[2].toInt() and 0xff
            val p2 = bytes[3].toInt() and 0xff
            val apduData: ByteArray? = getAPDUData(bytes)

            var apdu: CommandApdu
            if (apduData == null || apduData.isEmpty()) {
                // Without data, a four-byte command has no Le (case 1), and a five- or seven-byte one
                // has its short or extended Le read (case 2); any other length falls back to the
                // extended maximum of 65536.
                val le = when (bytes.size) {
                    4 -> null
                    // Case 2 Le is decoded here, e.g. 00 84 00 00 08 gives 8.
                    5, 7 -> getExpectedLength(bytes)
                    else -> 65536
                }
                apdu = CommandApdu(cla, ins, p1, p2, ne = le)
            } else {
                var le: Int? = null
                // Only class 0 with instruction 0x88 keeps an Le when there is a body. When the
                // length is Lc plus six (header, Lc, Le), the last byte is Le, and a zero byte
                // gives 0 rather than 256. Any other data command gets a null Ne.
                if (cla == 0 && ins == 0x88) {
                    if (bytes.size - 6 == getAPDULength(bytes)) {
                        le = 0xff and bytes[bytes.size - 1].toInt()
                    }
                }
                apdu = CommandApdu(cla, ins, p1, p2, apduData, le)
            }

            return apdu
        }

        /**
         * A nonzero fifth byte in a longer command is a short Lc, with the body from offset 5;
         * otherwise a nonzero extended Lc puts the body at offset 7. Returns null below five bytes
         * or when no length is found.
         */
        private fun getAPDUData(bytes: ByteArray): ByteArray? {
            var data: ByteArray? = null
            if (bytes.size >= 5) {
                if (0x00.compareTo(bytes[4]) != 0 && bytes.size > 5) {
                    data = bytes.copyOfRange(5, 5 + getAPDULength(bytes))
                } else if (getAPDULength(bytes) > 0) {
                    data = bytes.copyOfRange(7, 7 + getAPDULength(bytes))
                }
            }
            return data
        }

        /**
         * Short Lc comes from byte 4; with a zero there and more than seven bytes, bytes 5 and 6
         * give an extended Lc, e.g. 01 02 gives 258.
         */
        private fun getAPDULength(bytes: ByteArray): Int {
            // A five- or seven-byte command holds only Le, so this returns 0 and no data is read.
            return if (0x00.compareTo(bytes[4]) != 0 && bytes.size > 5) {
                0xff and bytes[4].toInt()
            } else if (bytes.size > 7) {
                (0xff and bytes[5].toInt()) shl 8 or (0xff and bytes[6].toInt())
            } else {
                0
            }
        }

        /**
         * Decodes Le by case from the total length and the fifth byte; a zero Le means the
         * maximum, 256 short or 65536 extended.
         */
        fun getExpectedLength(bytes: ByteArray): Int {
            val b1 = bytes[4].toInt() and 0xff

            if (bytes.size == 5) {
                // case 2S
                return if (b1 == 0) 256 /* 0x00 */ else b1
            } else if (b1 != 0) {
                // short APDU where 1 <= b1 <= 255
                if (bytes.size == 5 + b1) {
                    // case 3S
                    return 0
                } else if (bytes.size == 5 + b1 + 1) {
                    // case 4S
                    val le = 0xff and bytes[bytes.size - 1].toInt()
                    return if (le != 0) le else 0x100 /* 256 */
                } else {
                    // A short Lc whose length matches neither case 3S nor case 4S is rejected.
                    throw IllegalArgumentException("Invalid APDU: length=" + bytes.size + ", b1=" + b1)
                }
            } else {
                // extended APDU where b1 == 0
                val b2b3 = (0xff and bytes[5].toInt()) shl 8 or
                        (0xff and bytes[6].toInt())
                if (bytes.size == 7) {
                    // case 2E
                    return if (b2b3 == 0) 0x10000 else b2b3
                } else if (b2b3 == 0) {
                    // An extended Lc of zero is invalid once the command is longer than seven
                    // bytes.
                    throw IllegalArgumentException(
                        "Invalid APDU: length=" + bytes.size + ", b1=" + b1 +
                                ", b2||b3=" + b2b3
                    )
                } else if (bytes.size == 7 + b2b3 + 2) {
                    // case 4E
                    val le = (0xff and bytes[bytes.size - 2].toInt() shl 8) or
                            (0xff and bytes[bytes.size - 1].toInt())
                    return if (le != 0) le else 0x10000
                } else {
                    throw IllegalArgumentException(
                        "Invalid APDU: length=" + bytes.size + ", b1=" + b1 +
                                ", b2||b3=" + b2b3
                    )
                }
            }
        }
    }

}
