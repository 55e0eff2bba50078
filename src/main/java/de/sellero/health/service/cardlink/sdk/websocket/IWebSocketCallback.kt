package de.sellero.health.service.cardlink.sdk.websocket

/**
 * Interface for WebSocket callbacks.
 *
 * This interface defines the callback contract that can be called by WebSocket listeners to notify
 * about events such as connection status changes, messages received, and errors that occur.
 */
interface IWebSocketCallback {

  /**
   * Gets called when the WebSocket connection is successfully established.
   *
   * This callback indicates that the connection has been successfully established and the client
   * can begin exchanging messages with the server.
   */
  fun onConnected()

  /**
   * Gets called when a message is received from the server.
   *
   * This callback is invoked whenever the client receives a text message from the server.
   *
   * @param message The message received from the server as a string.
   */
  fun onMessageReceived(message: String)

  /**
   * Gets called when the WebSocket connection is closed.
   *
   * This callback indicates that the connection to the server has been closed, whether due to an
   * explicit disconnect by the client, server-side closure, or network issues.
   */
  fun onDisconnected()

  /**
   * Gets called when a connection attempt or operation fails.
   *
   * This callback provides detailed information about connection failures, including specific
   * error types, descriptive messages, and underlying exception details when available.
   *
   * @param error The specific type of connection error that occurred. This enum value provides a
   *   categorized reason for the failure, enabling appropriate error handling strategies in the
   *   calling code.
   * @param message A human-readable error message that describes what went wrong.
   * @param throwable An optional exception object containing additional technical details about
   *   the failure, such as stack traces or specific exception types. This parameter is null when
   *   no underlying exception is available.
   */
  fun onConnectionFailed(error: WebSocketError, message: String, throwable: Throwable?)
}
