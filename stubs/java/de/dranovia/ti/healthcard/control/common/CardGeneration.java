// Replacement for the health card library's card generation (de.dranovia.ti healthcard control).
package de.dranovia.ti.healthcard.control.common;

public enum CardGeneration {
    G1,
    G1P,
    G2,
    G2_1,
    UNKNOWN
}
