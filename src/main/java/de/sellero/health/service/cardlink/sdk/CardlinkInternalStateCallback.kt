package de.sellero.health.service.cardlink.sdk

/**
 * Execute the user defined state changed callback from the [CardlinkInternal] instance's `callback` property.
 */
internal class CardlinkInternalStateCallback(private val state: CardlinkState) : () -> Unit {

  /**
   * Delivers the state captured at enqueue time, which may already differ from
   * CardlinkInternal.state.
   */
  override operator fun invoke() {
    CardlinkInternal.callback.onStateChanged(state)
  }
}
