package de.sellero.health.service.cardlink.sdk

import de.sellero.health.service.cardlink.sdk.websocket.WebSocketError

/**
 * Callback for communication from [Cardlink] to the CardLink server.
 *
 */
interface ICardlinkServerCommunicationCallback {

    /**
     * Called when the web socket connected to server.
     */
    fun onConnected()

    /**
     * Called when a message from server is available.
     *
     * @param message the message from server
     */
    fun onTextMessage(message: String)

    /**
     * Called when connecting to server failed or an error occurred.
     *
     * @param error     the error type
     * @param message   the error string representation
     * @param throwable an optional throwable
     */
    fun onConnectionFailed(error: WebSocketError, message: String, throwable: Throwable? = null)

    /**
     * Called with an APDU message from server.
     *
     * @param apdu          the apdu
     * @param correlationId the correlation id of the apdu
     */
    fun onSendApduMessage(apdu: ByteArray, correlationId: String)

    /**
     * Called on receiving prescription tokens from CardLink server.
     *
     * @param tokens the prescription tokens
     */
    fun onPrescriptionTokens(tokens: String)

    /**
     * Called after receiving the SMS token verification result from CardLink server.
     *
     * @param result the verification result
     */
    fun onSmsTokenVerification(result: String)

    /**
     * Called when a session has been created.
     *
     * @param sessionId the session id
     */
    fun onSessionCreated(sessionId: String)

    /**
     * Called after receiving prescription bundles from CardLink server.
     *
     * @param bundles the prescription bundles
     */
    fun onPrescriptionBundles(bundles: List<String>)

    /**
     * Called after receiving error message from CardLink server.
     *
     * @param message    the error message
     * @param stacktrace the stacktrace
     */
    fun onGenericErrorMessage(message: String?, stacktrace: String?)

    /**
     * Called after receiving task list error message from CardLink server.
     *
     * @param cardSessionId the card session id
     * @param status        http status
     * @param tistatus      the TI status
     * @param rootcause     the root cause message
     * @param errormessage  the error message
     */
    fun onTaskListErrorMessage(
        cardSessionId: String?,
        status: Int?,
        tistatus: String?,
        rootcause: String?,
        errormessage: String?
    )

    /**
     * Called when the server is ready.
     */
    fun onReady()

    /**
     * Called after receiving error from request as SMS token cannot be provided.
     */
    fun onRequestSmsTokenFailed(message: String)

    /**
     * Called after receiving error from request as SMS token cannot be verified.
     */
    fun onVerifySmsTokenFailed(message: String)

    /**
     * Called when web socket disconnected from server.
     */
    fun onDisconnected()
}
