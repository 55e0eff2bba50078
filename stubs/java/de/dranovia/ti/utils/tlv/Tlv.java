// Part of the replacement for the health card library (de.dranovia.ti): the BER-TLV reading that
// FileControlParameter and Version2 share.
package de.dranovia.ti.utils.tlv;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Tlv {

    private Tlv() {
    }

    /**
     * Reads a constructed object with the given one-byte tag and returns its direct children, one-byte
     * tags mapped to their values (a repeated tag keeps its first value). Lengths in short form or
     * long form 81 xx / 82 xx xx.
     */
    public static Map<Integer, byte[]> children(final byte[] bytes, final int outerTag) {
        if (bytes.length < 2 || (bytes[0] & 0xFF) != outerTag) {
            throw new IllegalArgumentException(String.format("expected tag %02X", outerTag));
        }
        final int[] pos = {1};
        final int end = readLength(bytes, pos) + pos[0];
        if (end > bytes.length) {
            throw new IllegalArgumentException("TLV length exceeds the data");
        }
        final Map<Integer, byte[]> children = new LinkedHashMap<>();
        while (pos[0] < end) {
            final int tag = bytes[pos[0]++] & 0xFF;
            final int length = readLength(bytes, pos);
            if (pos[0] + length > end) {
                throw new IllegalArgumentException(String.format("TLV %02X exceeds its parent", tag));
            }
            final byte[] value = new byte[length];
            System.arraycopy(bytes, pos[0], value, 0, length);
            children.putIfAbsent(tag, value);
            pos[0] += length;
        }
        return children;
    }

    private static int readLength(final byte[] bytes, final int[] pos) {
        if (pos[0] >= bytes.length) {
            throw new IllegalArgumentException("TLV length missing");
        }
        final int first = bytes[pos[0]++] & 0xFF;
        if (first < 0x80) {
            return first;
        }
        final int count = first & 0x7F;
        if (count < 1 || count > 2 || pos[0] + count > bytes.length) {
            throw new IllegalArgumentException("unsupported TLV length");
        }
        int length = 0;
        for (int i = 0; i < count; i++) {
            length = (length << 8) | (bytes[pos[0]++] & 0xFF);
        }
        return length;
    }
}
