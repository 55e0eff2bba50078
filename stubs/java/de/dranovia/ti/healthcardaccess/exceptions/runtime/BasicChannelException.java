// Replacement for the health card library's exception thrown when a card's basic channel can't be opened.
package de.dranovia.ti.healthcardaccess.exceptions.runtime;

public class BasicChannelException extends RuntimeException {

    public BasicChannelException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
