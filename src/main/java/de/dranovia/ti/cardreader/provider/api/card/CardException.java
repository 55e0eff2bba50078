/*
 * Checked exception for card and reader failures, with an optional wrapped cause.
 */
package de.dranovia.ti.cardreader.provider.api.card;

public class CardException extends Exception
{
    public CardException(final String message) {
        super(message);
    }

    public CardException(final String message, final Exception innerException) {
        super(message, innerException);
    }
}
