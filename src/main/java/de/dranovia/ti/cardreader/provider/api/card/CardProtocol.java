package de.dranovia.ti.cardreader.provider.api.card;

/**
 * Enumeration with all supported card protocols according to ISO7816
 */
public enum CardProtocol {
    /**
     * Transmission protocol T=0.
     */
    T0(0),
    /**
     * Transmission protocol T=1.
     */
    T1(1),
    /**
     * Transmission protocol T=15.
     */
    T15(15),
    ;

    private final int rawValue;

    CardProtocol(final int rawValue) {
        this.rawValue = rawValue;
    }

    public int getRawValue() {
        return this.rawValue;
    }

    public static CardProtocol fromInt(final int integerValue) {
        // Only the low four bits are compared. For example, 0x21 and 0x01 both give T1, and 0x1F
        // gives T15.
        final int shiftedInt = (integerValue & 0xF);
        for (final CardProtocol value: CardProtocol.values()) {
            if (shiftedInt == value.rawValue) {
                return value;
            }
        }

        // Low-nibble values other than 0, 1 and 15 match no constant and return null.
        return null;
    }
}
