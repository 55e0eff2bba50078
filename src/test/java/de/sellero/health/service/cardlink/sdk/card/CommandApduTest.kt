package de.sellero.health.service.cardlink.sdk.card

import io.ktor.util.hex
import org.junit.Assert.assertEquals
import org.junit.Test

class CommandApduTest {

    private fun encoded(apdu: CommandApdu) = hex(apdu.bytes)

    @Test
    fun encodesTheSevenIso7816CasesAndRoundTripsThroughFromBytes() {
        val data3 = byteArrayOf(1, 2, 3)
        val data300 = ByteArray(300) { 7 }
        // Extended Lc is 00 then 012c, since 300 = 0x012c.
        val head300 = "00d60000" + "00012c" + hex(data300)
        // case 1, 2S (Ne 256 -> Le 00), 2E (Ne 65536 -> 00 0000; Ne 257 -> 00 0101)
        assertEquals("00a4040c", encoded(CommandApdu(0, 0xa4, 4, 0x0c)))
        assertEquals("00b0820c0c", encoded(CommandApdu(0, 0xb0, 0x82, 0x0c, ne = 12)))
        assertEquals("00b0820000", encoded(CommandApdu(0, 0xb0, 0x82, 0, ne = 256)))
        // Ne 65536 is sent as 0000 in a two-byte extended Le.
        assertEquals("00b09100000000", encoded(CommandApdu(0, 0xb0, 0x91, 0, ne = 65536)))
        assertEquals("00b09100000101", encoded(CommandApdu(0, 0xb0, 0x91, 0, ne = 257)))
        // case 3S, 3E (Nc > 255)
        assertEquals("00a4040c03010203", encoded(CommandApdu(0, 0xa4, 4, 0x0c, data3)))
        assertEquals(head300, encoded(CommandApdu(0, 0xd6, 0, 0, data300)))
        // case 4S, 4E (by Nc > 255 or by Ne > 256: Lc and Le both extended)
        assertEquals("0088000003010203ff", encoded(CommandApdu(0, 0x88, 0, 0, data3, 255)))
        // Ne 256 would fit a short Le, but Nc 300 forces the extended form, so Le is 0100.
        assertEquals(head300 + "0100", encoded(CommandApdu(0, 0xd6, 0, 0, data300, 256)))
        // Ne 65536 forces the extended form, so an Lc of 3 becomes 000003.
        assertEquals("008800000000030102030000", encoded(CommandApdu(0, 0x88, 0, 0, data3, 65536)))
        // no data given: data is empty, Nc 0
        assertEquals(0, CommandApdu(0, 0xb0, 0x82, 0, ne = 12).data.size)

        // the server's APDUs come as bytes
        for (bytes in listOf("00b0820c0c", "00a4040c03010203", "0088000003010203ff")) {
            assertEquals(bytes, encoded(CommandApdu.fromBytes(hex(bytes))))
        }
        val authenticate = CommandApdu.fromBytes(hex("0088000003010203ff"))
        assertEquals(listOf(0, 0x88, 3, 255), listOf(authenticate.cla, authenticate.ins, authenticate.nc, authenticate.ne))
        // case 2E: an extended Le and no data
        val read = CommandApdu.fromBytes(hex("00b0820000000c"))
        assertEquals(listOf(0, 12), listOf(read.nc, read.ne))
    }
}
