package de.dranovia.ti.cardreader.access;

import de.dranovia.ti.cardreader.provider.api.ICardReaderController;

/**
 * Initializes the card reader controller.
 */
public interface ICardReaderControllerInitializer {
    /**
     * Initializes the given card reader controller.
     */
    void initializeCardReaderController(ICardReaderController cardReaderController);
}
