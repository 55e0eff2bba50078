// Replacement for the health card library's application identifier (de.dranovia.ti healthcardaccess).
package de.dranovia.ti.healthcardaccess.cardobjects;

public class ApplicationIdentifier {

    private final byte[] aid;

    /**
     * An AID has 5 to 16 bytes (ISO 7816-4).
     */
    public ApplicationIdentifier(final byte[] aid) {
        if (aid == null || aid.length < 5 || aid.length > 16) {
            throw new IllegalArgumentException("an application identifier has 5 to 16 bytes");
        }
        this.aid = aid.clone();
    }

    public byte[] getAid() {
        return aid.clone();
    }
}
