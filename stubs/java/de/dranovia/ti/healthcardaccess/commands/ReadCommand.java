// Replacement for the health card library's READ BINARY command (de.dranovia.ti healthcardaccess).
package de.dranovia.ti.healthcardaccess.commands;

import de.dranovia.ti.cardreader.provider.api.command.CommandApdu;
import de.dranovia.ti.healthcardaccess.cardobjects.ShortFileIdentifier;

/**
 * READ BINARY of the file with the given short file identifier (P1 = 80 | SFI) from offset
 * (P2, 0..255), asking for all bytes to the end of the file.
 */
public class ReadCommand extends AbstractHealthCardCommand {

    public ReadCommand(final ShortFileIdentifier sfi, final int offset) {
        super(new CommandApdu(0x00, 0xB0, 0x80 | sfi.getSfId(), checkOffset(offset), null, EXPECT_ALL));
    }

    private static int checkOffset(final int offset) {
        if (offset < 0 || offset > 255) {
            throw new IllegalArgumentException("offset " + offset + " does not fit P2");
        }
        return offset;
    }
}
