package de.dranovia.ti.cardreader.provider.api.card;

/**
 * ICardReader.connect returns this type. Channels to the card are opened through openBasicChannel
 * and openLogicalChannel.
 */
public interface ICard {

    /**
     * Returns the Answer-To-Reset of this card.
     */
    Atr getATR();

    /**
     * Returns the used card protocol.
     */
    CardProtocol getProtocol();

    /**
     * Disconnects from this card. If reset is true, the card is reset as well.
     * @param reset whether or not the card should be reset after disconnect
     * @throws CardException if the disconnect fails
     */
    void disconnect(boolean reset) throws CardException;

    /**
     * Gives access to the basic channel of this card (channel 0).
     * @return basic card channel
     */
    ICardChannel openBasicChannel() throws CardException;

    /**
     * Opens a logical channel.
     * @return logical card channel
     * @throws CardException if opening the logical channel fails (e.g. maximum number of logical channels reached)
     */
    ICardChannel openLogicalChannel() throws CardException;

}
