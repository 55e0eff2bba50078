/*
 * Declares the callbacks an HTTP flow reports to, covering session creation, authentication, SMS
 * token steps and their failures.
 */
package de.sellero.health.service.cardlink.sdk.websocket

/**
 * Interface for HTTP response callbacks.
 */
interface IHttpCallback {
  fun onSessionCreated(sessionId: String)
  fun onAuthenticated(authToken: String)
  fun onSmsTokenVerification(result: String)
  fun onRequestSmsTokenFailed(message : String)
  fun onVerifySmsTokenFailed(message : String)
  /**
   * Uses the same signature and WebSocketError categories as
   * IWebSocketCallback.onConnectionFailed.
   */
  fun onConnectionFailed(error: WebSocketError, message: String, throwable: Throwable?)
}
