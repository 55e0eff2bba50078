/*
 * Keeps one client WebSocket connection at a time and reports connection, incoming text, failures
 * and disconnection through the callback. connect() launches a coroutine on the default dispatcher
 * that builds an HTTP client from the credentials, opens a wss session and loops over incoming
 * frames. disconnect() cancels that coroutine. sendMessage() writes through the stored session in
 * its own coroutine. The state field moves from DISCONNECTED through CONNECTING, CONNECTED and
 * DISCONNECTING, and the job's completion handler always returns it to DISCONNECTED and clears the
 * session and job.
 */
package de.sellero.health.service.cardlink.sdk.websocket

import de.sellero.health.service.cardlink.sdk.Credentials
import de.sellero.health.service.cardlink.sdk.Log
import de.sellero.health.service.cardlink.sdk.LogLevel
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.wss
import io.ktor.util.hex
import io.ktor.utils.io.core.use
import io.ktor.websocket.Frame
import io.ktor.websocket.FrameType
import io.ktor.websocket.readBytes
import io.ktor.websocket.readText
import io.ktor.websocket.send
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class WebSocketHandler(
    val callback: IWebSocketCallback,
    val credentials: Credentials
) {
    val tag = "WebSocketHandler"
    /**
     * DISCONNECTING marks a shutdown asked for by disconnect(), so exceptions that follow the
     * cancellation are neither logged nor reported as failures.
     */
    enum class State { DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING }
    private companion object {
        /**
         * Shared by every instance, since it lives in the companion object.
         */
        private val dispatcher = Dispatchers.Default
    }
    private var webSocketJob: Job? = null
    /**
     * Set only once the handshake succeeds, and cleared in the completion handler.
     */
    var session: DefaultClientWebSocketSession? = null
    var state: State = State.DISCONNECTED

    fun connect(url: String) {
        Log.log(LogLevel.DEBUG, tag, "connect() with $url", null)
        // A second connect() before the previous job has completed throws IllegalStateException.
        check(state == State.DISCONNECTED) { "Cannot connect unless in disconnected state" }
        state = State.CONNECTING

        webSocketJob = CoroutineScope(dispatcher).launch {
            try {
                // use closes the client once the wss block returns or throws, including on
                // cancellation.
                createHttpClient(credentials).use { client ->
                    client.wss(url) {
                        try {
                            // disconnect() may have run during the handshake and set
                            // DISCONNECTING; the check then throws, and the inner catch swallows
                            // it without calling onConnected. Both hold the lock, so disconnect()
                            // runs wholly before the check or after CONNECTED is set.
                            synchronized(this@WebSocketHandler) {
                                check(state == State.CONNECTING) { "Connected in state other than connecting" }
                                session = this
                                state = State.CONNECTED
                            }
                            callback.onConnected()
                            // Leaves the loop only by an exception, for example when receive()
                            // throws after the job is cancelled or the channel closes.
                            while (true) {
                                val frame = incoming.receive()
                                when (frame.frameType) {
                                    FrameType.TEXT   -> {
                                        Log.log(LogLevel.INFO, tag, "Received TEXT websocket frame", null)
                                        // Hex dump of the frame payload, logged at debug level
                                        // before the text is handed to the callback.
                                        Log.log(LogLevel.DEBUG, tag, "binary bytes" + hex(frame.readBytes()), null)
                                        callback.onMessageReceived((frame as Frame.Text).readText())
                                    }
                                    FrameType.BINARY -> {
                                        Log.log(LogLevel.WARNING, tag, "Received BINARY websocket frame", null)
                                    }
                                    FrameType.CLOSE  -> {
                                        Log.log(LogLevel.INFO, tag, "Received CLOSE websocket frame", null)
                                        // Sets DISCONNECTING and cancels the job, so the next
                                        // receive() throws and the catch below ends the session
                                        // quietly.
                                        disconnect()
                                    }
                                    FrameType.PING -> {
                                        Log.log(LogLevel.DEBUG, tag, "Received PING websocket frame", null)
                                    }
                                    FrameType.PONG -> {
                                        Log.log(LogLevel.DEBUG, tag, "Received PONG websocket frame", null)
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            // This catch swallows every error after the handshake, so
                            // onConnectionFailed is reached only for failures while creating the
                            // client or connecting.
                            if (state != State.DISCONNECTING) {
                                Log.log(LogLevel.DEBUG, tag, "Caught exception in web socket: ${e.message}", null)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                if (state != State.DISCONNECTING) {
                    Log.log(LogLevel.DEBUG, tag, "Caught exception creating web socket", e)
                    // The stack trace string begins with the exception's class name, so this
                    // prefix test matches only a top-level UnknownHostException, not one that is
                    // only the cause.
                    if (e.stackTraceToString().startsWith("java.net.UnknownHostException")) {
                        callback.onConnectionFailed(WebSocketError.NO_INTERNET, e.message ?: "UnknownHostException", e)
                    } else {
                        callback.onConnectionFailed(WebSocketError.OTHER, e.message ?: "", e)
                    }
                    Log.log(LogLevel.DEBUG, tag, "message is ${e.message}", null)
                    Log.log(LogLevel.DEBUG, tag, "cause.message is ${e.cause?.message}", null)
                    Log.log(LogLevel.DEBUG, tag, "stack trace to string is: ${e.stackTraceToString()}", null)
                }
            }
        }
        // Runs once the job ends, whether it finished normally, failed or was cancelled, and
        // resets the state so connect() may be called again.
        webSocketJob?.invokeOnCompletion {
            webSocketJob = null
            session = null
            val oldState = state
            state = State.DISCONNECTED
            // A failure during CONNECTING gets onConnectionFailed only. A disconnect() during
            // CONNECTING still yields onDisconnected, because the state is then DISCONNECTING.
            if (oldState == State.CONNECTED || oldState == State.DISCONNECTING) {
                Log.log(LogLevel.DEBUG, tag, "Disconnected", null)
                callback.onDisconnected()
            }
        }
    }

    /**
     * Locks the same instance monitor as the block in connect(), so the two state changes cannot
     * interleave.
     */
    @Synchronized
    fun disconnect() {
        when (state) {
            State.DISCONNECTED -> Log.log(LogLevel.DEBUG, tag, "Disconnecting in disconnected state does nothing", null)
            State.DISCONNECTING -> Log.log(LogLevel.DEBUG, tag, "Disconnecting in disconnecting state does nothing", null)
            // Repeated calls are harmless, because only these two states change anything.
            State.CONNECTING, State.CONNECTED -> {
                Log.log(LogLevel.INFO, tag, "Disconnecting...", null)
                state = State.DISCONNECTING
                webSocketJob?.cancel()
            }
        }
    }

    fun sendMessage(message: String) {
        // Checked before the coroutine starts, so the session may already be null or closed by the
        // time the send runs.
        if (state != State.CONNECTED) {
            Log.log(LogLevel.ERROR, tag, "Attempt to send message while not connected, ignored", null)
            return
        }
        CoroutineScope(dispatcher).launch {
            // Read once into a local, so that clearing the field in the completion handler cannot
            // change it between the null check and the send.
            val currentSession = session
            if (currentSession == null) {
                Log.log(LogLevel.INFO, tag, "Websocket session null when trying to send TEXT frame with message: $message", null)
            } else {
                Log.log(LogLevel.DEBUG, tag, "Negotiated session extensions: ${session?.extensions}",null)
                Log.log(LogLevel.INFO, tag, "Sending TEXT frame with message: $message",null)
                try {
                    currentSession.send(message)
                    Log.log(LogLevel.INFO, tag, "Sent TEXT frame with message: $message",null)
                } catch (e: Exception) {
                    // The session closed after the state check; the message is dropped like one sent
                    // while not connected.
                    Log.log(LogLevel.ERROR, tag, "Could not send TEXT frame, session closed, ignored", e)
                }
            }
        }
    }
}
