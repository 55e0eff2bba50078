// Replacement for the health card library's command APDU (de.dranovia.ti cardreader API).
package de.dranovia.ti.cardreader.provider.api.command;

import java.io.ByteArrayOutputStream;

/**
 * A command APDU encoded per ISO 7816-4: header, then Lc and data when data is given, then Le
 * when ne is given. Short form for up to 255 data bytes and ne up to 256, extended form
 * otherwise. ne null or 0 means no Le field; 256 (short) and 65536 (extended) encode as zero.
 */
public class CommandApdu implements ICommandApdu {

    private final byte[] bytes;

    public CommandApdu(final int cla, final int ins, final int p1, final int p2, final byte[] data, final Integer ne) {
        final int nc = data == null ? 0 : data.length;
        final int le = ne == null ? 0 : ne;
        if (nc > 65535 || le < 0 || le > 65536) {
            throw new IllegalArgumentException("data length " + nc + " or ne " + le + " out of range");
        }
        final boolean extended = nc > 255 || le > 256;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(cla);
        out.write(ins);
        out.write(p1);
        out.write(p2);
        if (nc > 0) {
            if (extended) {
                out.write(0);
                out.write(nc >> 8);
            }
            out.write(nc);
            out.write(data, 0, nc);
        }
        if (le > 0) {
            if (extended) {
                if (nc == 0) {
                    out.write(0);
                }
                out.write(le >> 8);
            }
            out.write(le);
        }
        this.bytes = out.toByteArray();
    }

    @Override
    public byte[] getBytes() {
        return bytes.clone();
    }
}
