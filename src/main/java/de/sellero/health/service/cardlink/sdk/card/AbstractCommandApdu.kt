package de.sellero.health.service.cardlink.sdk.card

/**
 * ISO 7816-4 command APDU: header CLA INS P1 P2, then Lc and the command data when Nc > 0, then Le
 * when Ne is set. The extended form (a 00 byte, then two-byte Lc and Le) is used when Nc > 255 or
 * Ne > 256; Ne 256 is written as short Le 00, Ne 65536 as extended Le 0000.
 */
abstract class AbstractCommandApdu : ICommandApdu {

    private var header = intArrayOf(0, 0, 0, 0)
    private var commandData = ByteArray(0)
    private var expectedLength: Int? = null

    override val cla: Int
        get() = header[0]

    override val ins: Int
        get() = header[1]

    override val p1: Int
        get() = header[2]

    override val p2: Int
        get() = header[3]

    override val nc: Int
        get() = commandData.size

    override val ne: Int?
        get() = expectedLength

    /**
     * A copy, so callers cannot change the command's data.
     */
    override val data: ByteArray
        get() = commandData.copyOf()

    protected fun setHeader(cla: Int, ins: Int, p1: Int, p2: Int) {
        header = intArrayOf(cla, ins, p1, p2)
    }

    protected fun setData(data: ByteArray) {
        // Copied, so later changes to the caller's array do not alter the command.
        commandData = data.copyOf()
    }

    protected fun setNe(ne: Int?) {
        expectedLength = ne
    }

    override val bytes: ByteArray
        get() {
            // A null Ne and an Ne of 0 both leave out the Le field.
            val ne = expectedLength ?: 0
            val extended = nc > 255 || ne > 256
            val out = mutableListOf(cla.toByte(), ins.toByte(), p1.toByte(), p2.toByte())
            if (nc > 0) {
                if (extended) {
                    // Extended Lc is 00 followed by Nc's high and low bytes. For example, Nc 300
                    // gives 00 01 2C.
                    out += listOf(0.toByte(), (nc shr 8).toByte(), nc.toByte())
                } else {
                    out += nc.toByte()
                }
                out += commandData.toList()
            }
            if (ne > 0) {
                // Le 00 (short) and 00 00 (extended) stand for the maximum, 256 and 65536.
                if (!extended) {
                    out += ne.toByte()
                } else if (nc > 0) {
                    // Extended Lc already carries the leading 00, so Le here is two bytes. Without
                    // data, line below adds it.
                    out += listOf((ne shr 8).toByte(), ne.toByte())
                } else {
                    out += listOf(0.toByte(), (ne shr 8).toByte(), ne.toByte())
                }
            }
            return out.toByteArray()
        }
}
