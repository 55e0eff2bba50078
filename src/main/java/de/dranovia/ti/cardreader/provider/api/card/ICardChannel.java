/*
 * Channel to a card that sends command APDUs and returns their responses, and reports its channel
 * number and the message and response length limits it accepts.
 */
package de.dranovia.ti.cardreader.provider.api.card;

import de.dranovia.ti.cardreader.provider.api.command.ICommandApdu;
import de.dranovia.ti.cardreader.provider.api.command.IResponseApdu;

/**
 * A communication channel to a card.
 */
public interface ICardChannel {

    ICard getCard();

    int getChannelNumber();

    IResponseApdu transmit(ICommandApdu commandApdu) throws CardException;

    void close() throws CardException;

    int getMaxMessageLength();

    int getMaxResponseLength();

    boolean isExtendedLengthSupported();
}
