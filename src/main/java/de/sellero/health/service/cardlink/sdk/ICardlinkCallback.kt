package de.sellero.health.service.cardlink.sdk

/**
 * Callback for the progress and results of [Cardlink].
 */
interface ICardlinkCallback {

    /**
     * Will be called when the state has changed.
     */
    fun onStateChanged(state: CardlinkState)

    /**
     * Gets called when prescription tokens have been received.
     */
    fun onPrescriptionTokens(tokens: String)

    /**
     * Gets called when prescription bundles have been received.
     *
     * Prescriptions are returned as a list of strings.
     */
    fun onPrescriptionBundles(bundles: List<String>)

    /**
     * Gets called when a progress update, during fetching of prescriptions
     * from a card via [Cardlink], is available.
     */
    fun onProgressUpdate(progress: Int)

    /**
     * Gets called when an error occurred. The third parameter is the expected action
     * to be performed to resolve the error.
     */
    fun onError(error: CardlinkError, message: String, expectedAction: CardlinkAction)
}
