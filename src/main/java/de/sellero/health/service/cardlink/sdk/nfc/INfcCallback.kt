/*
 * Receives scan progress and failure notices from an NfcHandler, with one argument-free method per
 * event.
 */
package de.sellero.health.service.cardlink.sdk.nfc

interface INfcCallback {
  fun onCardDetected()
  fun onNotHealthCard()
  fun onTrustedChannelEstablished()
  fun onTrustedChannelFailed()
  fun onCardRemoved()
  fun onCardIOError()
  fun onAuthenticationFailed()
}
