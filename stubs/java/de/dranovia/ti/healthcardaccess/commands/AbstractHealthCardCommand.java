// Part of the replacement for the health card library's commands (de.dranovia.ti healthcardaccess).
package de.dranovia.ti.healthcardaccess.commands;

import de.dranovia.ti.cardreader.provider.api.command.CommandApdu;
import de.dranovia.ti.healthcardaccess.HealthCard;
import de.dranovia.ti.healthcardaccess.operation.ResultOperation;
import de.dranovia.ti.healthcardaccess.result.Response;

/**
 * A command sent on a health card's current channel when the operation is subscribed.
 */
public abstract class AbstractHealthCardCommand {

    /**
     * Ne for "as many bytes as there are" (extended length).
     */
    static final int EXPECT_ALL = 65536;

    private final CommandApdu commandApdu;

    AbstractHealthCardCommand(final CommandApdu commandApdu) {
        this.commandApdu = commandApdu;
    }

    public ResultOperation<Response> executeOn(final HealthCard card) {
        return new ResultOperation<>(() -> new Response(card.getCurrentCardChannel().transmit(commandApdu)));
    }
}
