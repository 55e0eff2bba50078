/*
 * Describes one card reader: its name, an initialization state, whether a card is present, and
 * connecting to that card.
 */
package de.dranovia.ti.cardreader.provider.api;

import de.dranovia.ti.cardreader.provider.api.card.CardException;
import de.dranovia.ti.cardreader.provider.api.card.ICard;

public interface ICardReader {

    String getName();

    /**
     * Falls back to the technical name unless an implementation overrides it.
     */
    default String getDisplayName() { return getName(); }

    boolean isInitialized();

    void initialize();

    boolean isCardPresent() throws CardException;

    ICard connect() throws CardException;

}
