/*
 * Supplies the card readers currently available, reporting failures as CardException.
 */
package de.dranovia.ti.cardreader.provider.api;

import de.dranovia.ti.cardreader.provider.api.card.CardException;

import java.util.Collection;

public interface ICardReaderController {

    Collection<ICardReader> getCardReaders() throws CardException;

}
