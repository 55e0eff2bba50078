package de.sellero.health.service.cardlink.sdk

/**
 * Execute the user defined prescription bundles callback from the [CardlinkInternal] instance's `callback` property.
 */
internal class CardlinkInternalPrescriptionBundlesCallback(
  private val bundles: List<String>
) : () -> Unit {

  /**
   * The bundles were captured at construction, so the values from enqueue time are delivered.
   */
  override operator fun invoke() {
    CardlinkInternal.callback.onPrescriptionBundles(bundles)
  }
}
