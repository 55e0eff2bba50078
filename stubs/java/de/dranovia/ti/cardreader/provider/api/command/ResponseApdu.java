// Replacement for the health card library's response APDU (de.dranovia.ti cardreader API).
package de.dranovia.ti.cardreader.provider.api.command;

public class ResponseApdu implements IResponseApdu {

    private final byte[] bytes;

    public ResponseApdu(final byte[] bytes) {
        if (bytes.length < 2) {
            throw new IllegalArgumentException("a response APDU holds at least the two status bytes");
        }
        this.bytes = bytes.clone();
    }

    @Override
    public byte[] getBytes() {
        return bytes.clone();
    }
}
