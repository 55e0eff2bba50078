// Replacement for the health card library's short file identifier (de.dranovia.ti healthcardaccess).
package de.dranovia.ti.healthcardaccess.cardobjects;

public class ShortFileIdentifier {

    private final int sfId;

    /**
     * ISO 7816-4 short file identifiers are 1..30.
     */
    public ShortFileIdentifier(final int sfId) {
        if (sfId < 1 || sfId > 30) {
            throw new IllegalArgumentException("short file identifier " + sfId + " not in 1..30");
        }
        this.sfId = sfId;
    }

    public int getSfId() {
        return sfId;
    }
}
