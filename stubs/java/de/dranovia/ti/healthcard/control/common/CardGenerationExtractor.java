// Replacement for the health card library's card generation reading (de.dranovia.ti healthcard control).
package de.dranovia.ti.healthcard.control.common;

import de.dranovia.ti.healthcardaccess.entities.Version2;

public final class CardGenerationExtractor {

    private CardGenerationExtractor() {
    }

    /**
     * By the object system version: 1.x and 2.x G1, 3.x G1+, 4.0 to 4.3 G2, 4.4 and later 4.x G2.1,
     * anything else UNKNOWN.
     */
    public static CardGeneration getCardGeneration(final Version2 version2) {
        final int[] version = version2.getObjectSystemVersion();
        switch (version[0]) {
            case 1:
            case 2:
                return CardGeneration.G1;
            case 3:
                return CardGeneration.G1P;
            case 4:
                return version[1] < 4 ? CardGeneration.G2 : CardGeneration.G2_1;
            default:
                return CardGeneration.UNKNOWN;
        }
    }
}
