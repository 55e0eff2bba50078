// Replacement for the health card library's command APDU type (de.dranovia.ti cardreader API).
package de.dranovia.ti.cardreader.provider.api.command;

/**
 * A command APDU as sent to a card channel.
 */
public interface ICommandApdu {

    /**
     * The encoded command (ISO 7816-4).
     */
    byte[] getBytes();
}
