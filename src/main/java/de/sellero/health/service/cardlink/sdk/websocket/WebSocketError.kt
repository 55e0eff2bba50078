package de.sellero.health.service.cardlink.sdk.websocket

/**
 * Enumeration of possible WebSocket connection error types.
 *
 * This enum provides standardized error categories for different types of connection failures that
 * can occur during WebSocket communication .
 */
enum class WebSocketError {
  /**
   * Indicates that the device has no internet connectivity.
   *
   * This error typically occurs when the device lacks network access or internet availability
   * required for establishing the WebSocket connection to the server.
   */
  NO_INTERNET,

  /**
   * Indicates that the connection attempt was actively refused by the target server.
   *
   * This error occurs when the server explicitly rejects the connection request, typically due to
   * the server being unavailable, not listening on the target port, or actively blocking
   * connections from the client.
   */
  CONNECTION_REFUSED,

  /**
   * Indicates that authentication with the server failed.
   *
   * This error occurs when valid credentials are not provided or when the
   * provided authentication information is rejected by the server.
   */
  AUTHENTICATION_FAILED,

  /**
   * Represents any other connection-related error not covered by the specific categories above.
   *
   * This serves as a catch-all for unexpected or unclassified errors.
   */
  OTHER
}
