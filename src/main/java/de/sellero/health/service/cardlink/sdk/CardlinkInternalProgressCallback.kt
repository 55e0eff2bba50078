package de.sellero.health.service.cardlink.sdk

/**
 * Execute the user defined progress callback from the [CardlinkInternal] instance's `callback` property.
 */
internal class CardlinkInternalProgressCallback(private val percentComplete: Int) : () -> Unit {

  /**
   * Forwards percentComplete as given; no range check happens here.
   */
  override operator fun invoke() {
    CardlinkInternal.callback.onProgressUpdate(percentComplete)
  }
}
