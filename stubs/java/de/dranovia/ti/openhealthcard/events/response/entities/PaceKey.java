// Replacement for the health card library's PACE session keys (de.dranovia.ti openhealthcard).
package de.dranovia.ti.openhealthcard.events.response.entities;

/**
 * The session keys for encryption and MAC that PACE agreed with the card.
 */
public class PaceKey {

    private final byte[] enc;
    private final byte[] mac;

    public PaceKey(final byte[] enc, final byte[] mac) {
        this.enc = enc.clone();
        this.mac = mac.clone();
    }
}
