package de.sellero.health.service.cardlink.sdk.card

/**
 * ISO 7816-4 command APDU: header CLA INS P1 P2, then Lc and the command data when Nc > 0, then Le
 * when Ne is set. The extended form (a 00 byte, then two-byte Lc and Le) is used when Nc > 255 or
 * Ne > 256; Ne 256 is written as short Le 00, Ne 65536 as extended Le 0000.
 */
abstract class AbstractCommandApdu : ICommandApdu {

    final override var cla = 0
        private set
    final override var ins = 0
        private set
    final override var p1 = 0
        private set
    final override var p2 = 0
        private set

    private var commandData = ByteArray(0)
    private var expectedLength: Int? = null

    final override val nc: Int
        get() = commandData.size

    final override val ne: Int?
        get() = expectedLength

    final override val data: ByteArray
        get() = commandData.copyOf()

    protected fun setHeader(cla: Int, ins: Int, p1: Int, p2: Int) {
        this.cla = cla
        this.ins = ins
        this.p1 = p1
        this.p2 = p2
    }

    protected fun setData(data: ByteArray) {
        commandData = data.copyOf()
    }

    protected fun setNe(ne: Int?) {
        expectedLength = ne
    }

    final override val bytes: ByteArray
        get() {
            val ne = expectedLength ?: 0
            val extended = nc > 255 || ne > 256
            val out = mutableListOf(cla.toByte(), ins.toByte(), p1.toByte(), p2.toByte())
            if (nc > 0) {
                if (extended) out += listOf(0.toByte(), (nc shr 8).toByte(), nc.toByte())
                else out += nc.toByte()
                out += commandData.toList()
            }
            if (ne > 0) {
                // Le 00 (short) and 00 00 (extended) stand for the maximum, 256 and 65536.
                if (!extended) out += ne.toByte()
                else if (nc > 0) out += listOf((ne shr 8).toByte(), ne.toByte())
                else out += listOf(0.toByte(), (ne shr 8).toByte(), ne.toByte())
            }
            return out.toByteArray()
        }
}
