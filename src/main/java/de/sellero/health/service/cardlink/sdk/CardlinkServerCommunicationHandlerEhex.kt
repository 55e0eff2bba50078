/*
 * Talks to the Cardlink server first over HTTP and then over a WebSocket. connect authenticates
 * through HttpHandler, and onAuthenticated stores the token and reports onConnected.
 * onSessionCreated then opens the WebSocket once, using that token. SMS token requests and their
 * results also pass through HttpHandler and are forwarded to the communication callback. connect
 * must run before the other calls, because httpHandler is lateinit.
 */
package de.sellero.health.service.cardlink.sdk

import de.sellero.health.service.cardlink.sdk.websocket.HttpHandler
import de.sellero.health.service.cardlink.sdk.websocket.IHttpCallback
import de.sellero.health.service.cardlink.sdk.websocket.WebSocketHandler

class CardlinkServerCommunicationHandlerEhex(
  cardlinkServerUrl: String,
  callback: ICardlinkServerCommunicationCallback,
  credentials: Credentials
) : CardlinkServerCommunicationHandler(cardlinkServerUrl, callback, credentials), IHttpCallback {

  lateinit var httpHandler: HttpHandler
  override lateinit var webSocketHandler: WebSocketHandler
  lateinit var authToken: String
  /**
   * Set once the WebSocket handler exists, so later session callbacks reuse it and close only
   * disconnects an initialized handler.
   */
  private var webSocketHandlerCreated = false
  private val TAG = "CardlinkServerCommunicationHandlerEhex"

  /**
   * Authenticates at the Cardlink server via HTTP(s) for the given sessionId.
   * Once authenticated the callback for onConnected() method is invoked.
   */
  override fun connect(sessionId: String) {
    // Each connect call replaces httpHandler with a fresh instance bound to this object as its
    // callback.
    this.sessionId = sessionId

    httpHandler = HttpHandler(this, credentials)
    httpHandler.authenticate(cardlinkServerUrl)
  }

  override fun requestSmsToken(
    phoneNumber: String,
    smsSenderId: String,
    smsTextTemplate: String,
    smsTextReassignmentTemplate: String
  ) {
    useSmsSenderId = smsSenderId
    httpHandler.requestSmsToken(phoneNumber, smsSenderId, smsTextTemplate, smsTextReassignmentTemplate)
  }

  override fun verifySmsToken(phoneNumber: String, smsToken: String) {
    httpHandler.verifySmsToken(phoneNumber, smsToken)
  }

  /**
   * From IHttpCallback
   */
  override fun onAuthenticated(authToken: String) {
    // onSessionCreated reads this token to build the WebSocket credentials, so authentication must
    // complete before a session is created.
    this.authToken = authToken
    Log.log(LogLevel.DEBUG, TAG, "Got JWT", null)

    callback.onConnected()
  }

  override fun onSessionCreated(sessionId: String) {
    Log.log(LogLevel.DEBUG, TAG, "onSessionCreated with $sessionId", null)
    this.sessionId = sessionId
    callback.onSessionCreated(sessionId)

    // Only the first session opens the socket; later session ids update sessionId and notify the
    // callback but keep the existing connection.
    if (!webSocketHandlerCreated) {
      val credentials = Credentials.withAuthToken(
        authToken
      )
      webSocketHandler = WebSocketHandler(this, credentials)
      webSocketHandlerCreated = true

      // Only the scheme changes: https to wss, http to ws.
      val url = cardlinkServerUrl.replaceFirst(Regex("^http"), "ws") + "v1/"
      Log.log(LogLevel.DEBUG, TAG, "Connecting to $url", null)
      webSocketHandler.connect(url)
    }
  }

  override fun onRequestSmsTokenFailed(message: String) {
    callback.onRequestSmsTokenFailed(message)
  }

  override fun onVerifySmsTokenFailed(message: String) {
    callback.onVerifySmsTokenFailed(message)
  }

  override fun onSmsTokenVerification(result: String) {
    Log.log(LogLevel.DEBUG, TAG, "onSmsTokenVerification with $result", null)
    callback.onSmsTokenVerification(result)
  }

  override fun close() {
    if (webSocketHandlerCreated) {
      webSocketHandler.disconnect()
    }
    // httpHandler is lateinit, so close assumes connect has already run.
    httpHandler.close()
  }
}
