// Replacement for the health card library's health card object (de.dranovia.ti healthcardaccess).
package de.dranovia.ti.healthcardaccess;

import de.dranovia.ti.cardreader.provider.api.card.CardException;
import de.dranovia.ti.cardreader.provider.api.card.ICard;
import de.dranovia.ti.cardreader.provider.api.card.ICardChannel;
import de.dranovia.ti.healthcardaccess.exceptions.runtime.BasicChannelException;

/**
 * A health card reached through its basic channel, opened when the object is made.
 */
public class HealthCard {

    private final ICardChannel currentCardChannel;

    public HealthCard(final ICard card) {
        try {
            this.currentCardChannel = card.openBasicChannel();
        } catch (final CardException e) {
            throw new BasicChannelException("the card's basic channel could not be opened", e);
        }
    }

    public ICardChannel getCurrentCardChannel() {
        return currentCardChannel;
    }
}
