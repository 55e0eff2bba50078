// Replacement for the health card library's EF.Version2 parser (de.dranovia.ti healthcardaccess).
package de.dranovia.ti.healthcardaccess.entities;

import de.dranovia.ti.utils.tlv.Tlv;

import java.util.Map;

/**
 * EF.Version2 of a health card: template EF with three-byte versions (major, minor, revision) such
 * as C0 (filling instructions of EF.Version2) and C1 (the card's object system version), and C2
 * (product identification of the object system).
 */
public class Version2 {

    private final Map<Integer, byte[]> values;

    private Version2(final Map<Integer, byte[]> values) {
        this.values = values;
    }

    public static Version2 fromArray(final byte[] bytes) {
        final Version2 version2 = new Version2(Tlv.children(bytes, 0xEF));
        if (version2.getObjectSystemVersion() == null) {
            throw new IllegalArgumentException("EF.Version2 holds no object system version (C1, three bytes)");
        }
        return version2;
    }

    /**
     * The object system version (tag C1) as {major, minor, revision}.
     */
    public int[] getObjectSystemVersion() {
        final byte[] v = values.get(0xC1);
        return v == null || v.length != 3 ? null : new int[] {v[0] & 0xFF, v[1] & 0xFF, v[2] & 0xFF};
    }
}
