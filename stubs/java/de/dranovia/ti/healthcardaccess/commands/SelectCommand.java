// Replacement for the health card library's SELECT command (de.dranovia.ti healthcardaccess).
package de.dranovia.ti.healthcardaccess.commands;

import de.dranovia.ti.cardreader.provider.api.command.CommandApdu;

/**
 * SELECT without a file name: the parent DF (P1 03) or the root (P1 04). With readFirst the card
 * returns the selected folder's FCP (P2 04), else no data (P2 0C).
 */
public class SelectCommand extends AbstractHealthCardCommand {

    public SelectCommand(final boolean selectParentElseRoot, final boolean readFirst) {
        super(new CommandApdu(0x00, 0xA4, selectParentElseRoot ? 0x03 : 0x04, readFirst ? 0x04 : 0x0C,
                null, readFirst ? EXPECT_ALL : null));
    }
}
