// Replacement for the health card library's FCP parser (de.dranovia.ti healthcardaccess).
package de.dranovia.ti.healthcardaccess.cardobjects;

import de.dranovia.ti.utils.tlv.Tlv;

/**
 * The file control parameters a SELECT returns: template 62 holding, among others, the DF name
 * (tag 84), which for a folder is its application identifier.
 */
public class FileControlParameter {

    private final byte[] applicationIdentifier;

    public FileControlParameter(final byte[] fcp) {
        this.applicationIdentifier = Tlv.children(fcp, 0x62).get(0x84);
    }

    /**
     * The DF name, or null when the FCP has none.
     */
    public byte[] getApplicationIdentifier() {
        return applicationIdentifier == null ? null : applicationIdentifier.clone();
    }
}
