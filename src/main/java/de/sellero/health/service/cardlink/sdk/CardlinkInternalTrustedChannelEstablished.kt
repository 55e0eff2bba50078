/*
 * Once the trusted channel to the health card is up, reads the initial card data and builds the
 * eGK registration payload from it. It then sends the payload to the Cardlink server, advancing
 * the scan state at each step.
 */
package de.sellero.health.service.cardlink.sdk

import de.sellero.health.service.cardlink.sdk.server.RegisterEgkPayload

internal fun onTrustedChannelEstablished() {
  try {
    CardlinkInternal.updateState(CardlinkState.READING_INITIAL_CARD_DATA)
    // If reading fails, the state falls back to WAITING_FOR_CARD, but only if nothing else has
    // changed it in the meantime.
    if (!CardlinkInternal.readCardDataForRegisterEgkPayload()) {
      if (CardlinkInternal.state == CardlinkState.READING_INITIAL_CARD_DATA) {
        CardlinkInternal.updateState(CardlinkState.WAITING_FOR_CARD)
      }
      return
    }
    if (CardlinkInternal.state != CardlinkState.READING_INITIAL_CARD_DATA) {
      // Scan has been interrupted
      return
    }

    val payloadRegisterEgk: RegisterEgkPayload? = CardlinkInternal.createRegisterEgkPayload()
    if (payloadRegisterEgk == null) {
      CardlinkInternal.onError(CardlinkError.CARD_IO_ERROR, "Could not read VB off of healthcard", CardlinkAction.NONE)
      return
    }
    // Sending initial card data to Cardlink server
    CardlinkInternal.updateState(CardlinkState.SENDING_INITIAL_CARD_DATA_TO_CARDLINK)
    CardlinkInternal.cardlinkServerCommunicationHandler.sendRegisterEgk(payloadRegisterEgk)
    // Authenticating with the TI Connector
    CardlinkInternal.updateState(CardlinkState.AUTHENTICATING_WITH_TI_CONNECTOR)
  } catch (e: Exception) {
    // Any exception from reading, building or sending is reported as CARD_IO_ERROR and leaves the
    // state as it was.
    CardlinkInternal.onError(CardlinkError.CARD_IO_ERROR, "Error while communicating with healthcard: ${e.message}", CardlinkAction.NONE)
  }
}
