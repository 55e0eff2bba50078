// Plain stand-in for the health card library's NFC card presence checker: when the card its reader
// connected is taken away (FolderCard.remove), it posts CardAbsentEvent on the EventBus.
package de.dranovia.ti.cardreader.provider.nfc.control;

import de.dranovia.ti.cardreader.provider.api.events.card.CardAbsentEvent;
import de.dranovia.ti.cardreader.provider.nfc.entities.FolderCard;
import de.dranovia.ti.cardreader.provider.nfc.entities.NfcCardReader;

import org.greenrobot.eventbus.EventBus;

import java.util.function.Consumer;

public class NfcCardChecker {

    private final Consumer<FolderCard> onRemoved;

    public NfcCardChecker(final NfcCardReader nfcCardReader) {
        onRemoved = card -> {
            if (nfcCardReader.release(card)) {
                EventBus.getDefault().post(new CardAbsentEvent());
            }
        };
        FolderCard.addRemovalListener(onRemoved);
    }

    public void shutdown() {
        FolderCard.removeRemovalListener(onRemoved);
    }
}
