// Replacement for the health card library's EventBus event that asks for a PACE key for a newly connected card.
package de.dranovia.ti.openhealthcard.events.request;

import de.dranovia.ti.cardreader.provider.api.card.ICard;
import de.dranovia.ti.openhealthcard.events.response.entities.PaceKey;

public class RequestPaceKeyEvent {

    /**
     * Takes the negotiated key for the card's channel.
     */
    public interface ResponseListener {
        void handlePaceKey(PaceKey paceKey);
    }

    private final ICard card;
    private final ResponseListener responseListener;

    public RequestPaceKeyEvent(final ICard card, final ResponseListener responseListener) {
        this.card = card;
        this.responseListener = responseListener;
    }

    public ICard getCard() {
        return card;
    }

    public ResponseListener getResponseListener() {
        return responseListener;
    }
}
