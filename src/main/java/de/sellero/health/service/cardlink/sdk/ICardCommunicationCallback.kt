package de.sellero.health.service.cardlink.sdk

import de.sellero.health.service.cardlink.sdk.card.IResponseApdu

/**
 * Callback for communication from [Cardlink] to the card.
 *
 */
interface ICardCommunicationCallback {

    /**
     * Called when a card has been detected.
     */
    fun onCardDetected()

    /**
     * Called when the card has been removed.
     */
    fun onCardRemoved()

    /**
     * Called when authentication to card failed.
     */
    fun onAuthenticationFailed()

    /**
     * Called when establishing trusted channel to card succeeded.
     */
    fun onTrustedChannelEstablished()

    /**
     * Called when establishing trusted channel to card failed.
     */
    fun onTrustedChannelFailed()

    /**
     * Called when exchange of apdus with card finished.
     */
    fun onApduExchangeCompleted()

    /**
     * Called when the detected card is not a health card.
     */
    fun onNotHealthCard()

    /**
     * Called after exchanging one APDU with the card.
     *
     * @param response the response from the card
     * @param correlationId the correlation id of the apdu
     */
    fun onApduResponse(response: IResponseApdu, correlationId: String)

    /**
     * Called on IO error with card.
     */
    fun onCardIOError()
}
