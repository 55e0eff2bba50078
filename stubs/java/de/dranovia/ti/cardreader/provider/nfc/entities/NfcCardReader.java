// Plain stand-in for the health card library's NFC card reader: reader mode on Android's NfcAdapter;
// a discovered tag connects the card held to the phone (FolderCard, no real ISO-DEP transport)
// and posts RequestPaceKeyEvent on the EventBus.
package de.dranovia.ti.cardreader.provider.nfc.entities;

import android.app.Activity;
import android.nfc.NfcAdapter;

import de.dranovia.ti.cardreader.provider.api.card.ICard;
import de.dranovia.ti.openhealthcard.events.request.RequestPaceKeyEvent;

import org.greenrobot.eventbus.EventBus;

public class NfcCardReader {

    private final NfcAdapter nfcAdapter;
    private volatile FolderCard connected;

    public NfcCardReader(final NfcAdapter nfcAdapter, final Activity activity) {
        this.nfcAdapter = nfcAdapter;
    }

    /**
     * Puts the activity's NFC into reader mode, with this reader taking the tags.
     */
    public void updateActivity(final Activity activity) {
        if (activity != null) {
            nfcAdapter.enableReaderMode(activity, tag -> {
                final FolderCard card = FolderCard.connect(tag);
                if (card != null) {
                    connected = card;
                    // the stand-in's channel has no secure messaging, so the key goes unused
                    EventBus.getDefault().post(new RequestPaceKeyEvent(card, paceKey -> { }));
                }
            }, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null);
        }
    }

    /**
     * For the card checker: forgets the card when it is the connected one, and says so.
     */
    public boolean release(final ICard card) {
        if (card == null || card != connected) {
            return false;
        }
        connected = null;
        return true;
    }
}
