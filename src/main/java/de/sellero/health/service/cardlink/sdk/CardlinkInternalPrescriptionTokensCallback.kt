package de.sellero.health.service.cardlink.sdk

/**
 * Execute the user defined prescription tokens callback from the [CardlinkInternal] instance's `callback` property.
 */
internal class CardlinkInternalPrescriptionTokensCallback(private val tokens: String) : () -> Unit {

  /**
   * Forwards the tokens as a single string, unchanged.
   */
  override operator fun invoke() {
    CardlinkInternal.callback.onPrescriptionTokens(tokens)
  }
}
