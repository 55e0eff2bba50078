package de.sellero.health.service.cardlink.sdk

/**
 * Execute the user defined error callback from the [CardlinkInternal] instance's `callback` property.
 *
 * @see [CardlinkError], [CardlinkAction]
 */
internal class CardlinkInternalErrorCallback(
  private val error: CardlinkError,
  private val message: String,
  private val expectedAction: CardlinkAction
) : () -> Unit {

  /**
   * Reads callback when run, not when enqueued, so whichever callback is set at that moment
   * receives the error.
   */
  override operator fun invoke() {
    CardlinkInternal.callback.onError(error, message, expectedAction)
  }
}
