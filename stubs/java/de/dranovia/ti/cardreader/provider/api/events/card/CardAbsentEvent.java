// Replacement for the health card library's event posted on the EventBus when the card has left the reader.
package de.dranovia.ti.cardreader.provider.api.events.card;

public class CardAbsentEvent {
}
