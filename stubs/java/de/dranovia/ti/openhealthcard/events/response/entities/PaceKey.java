// Plain stand-in for the health card library's PACE session keys (de.dranovia.ti openhealthcard).
package de.dranovia.ti.openhealthcard.events.response.entities;

/**
 * What PACE agreed with the card; the stand-in's channel has no secure messaging, so it keeps no keys.
 */
public class PaceKey {
}
