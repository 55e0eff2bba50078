/*
 * Defines the card-access contract: startScan begins with a can string, sendCommandApdu exchanges
 * one APDU, close ends the session, and events go to the constructor's callback.
 */
package de.sellero.health.service.cardlink.sdk.nfc

import de.sellero.health.service.cardlink.sdk.card.CommandApdu
import de.sellero.health.service.cardlink.sdk.card.IResponseApdu

abstract class NfcHandler(val callback: INfcCallback) {
  open fun updateNfcMessage(message: String) {}

  open fun prepareToScan(initialNfcMessage: String) {}

  abstract fun startScan(can: String)
  abstract fun close(error: Boolean = false)
  abstract fun sendCommandApdu(command: CommandApdu): IResponseApdu
}
