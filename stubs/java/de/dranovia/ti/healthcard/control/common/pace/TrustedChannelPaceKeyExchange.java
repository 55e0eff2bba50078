// Plain stand-in for the health card library's PACE key exchange (de.dranovia.ti healthcard control):
// no real PACE. It hands the CAN to the card in one GENERAL AUTHENTICATE-like command
// (00 86 00 00 Lc <CAN as ASCII> 00); the card (FolderCard) compares it with its CAN and answers
// 32 bytes of session key material and 9000, or 6300 for a wrong CAN.
package de.dranovia.ti.healthcard.control.common.pace;

import de.dranovia.ti.cardreader.provider.api.command.CommandApdu;
import de.dranovia.ti.healthcardaccess.HealthCard;
import de.dranovia.ti.healthcardaccess.operation.ResultOperation;
import de.dranovia.ti.healthcardaccess.result.Response;
import de.dranovia.ti.openhealthcard.events.response.entities.PaceKey;

import java.nio.charset.StandardCharsets;

public class TrustedChannelPaceKeyExchange {

    private final HealthCard card;
    private final String can;

    public TrustedChannelPaceKeyExchange(final HealthCard card, final String can) {
        this.card = card;
        this.can = can;
    }

    /**
     * Fails with a message naming the card's status, AUTHENTICATION_FAILURE for a wrong CAN.
     */
    public ResultOperation<PaceKey> negotiatePaceKey() {
        final CommandApdu apdu = new CommandApdu(0x00, 0x86, 0x00, 0x00, can.getBytes(StandardCharsets.US_ASCII), 256);
        return new ResultOperation<>(() -> {
            final Response response = new Response(card.getCurrentCardChannel().transmit(apdu));
            final byte[] keys = response.getResponseData();
            if (!Response.ResponseStatus.SUCCESS.validateResult(response) || keys.length != 32) {
                throw new IllegalStateException("PACE failed: " + response);
            }
            return new PaceKey();
        });
    }
}
