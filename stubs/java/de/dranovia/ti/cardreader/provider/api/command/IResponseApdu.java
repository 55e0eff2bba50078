// Replacement for the health card library's response APDU type (de.dranovia.ti cardreader API).
package de.dranovia.ti.cardreader.provider.api.command;

/**
 * A response APDU: the response data followed by the status bytes SW1 SW2.
 */
public interface IResponseApdu {

    byte[] getBytes();
}
