/*
 * Wraps the HTTP calls that come before a card session: getting an auth token, asking for an SMS
 * token and verifying it. authenticate must run first, because it sets the shared client, base URL
 * and token that the two SMS calls read. Each request runs in its own coroutine on the shared
 * Default dispatcher. Results go back only through IHttpCallback, on a background thread, and the
 * one handle kept for cancelling them is httpJob. close() cancels the latest request and shuts the
 * client; a cancelled request ends without any callback.
 */
package de.sellero.health.service.cardlink.sdk.websocket

import de.sellero.health.service.cardlink.sdk.Credentials
import de.sellero.health.service.cardlink.sdk.CredentialsType
import de.sellero.health.service.cardlink.sdk.Log
import de.sellero.health.service.cardlink.sdk.LogLevel
import io.ktor.client.HttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.appendPathSegments
import io.ktor.http.contentType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

/**
 * Open so it can be subclassed; the credentials type decides whether the SMS calls send a bearer
 * token and whether authenticate makes any network call.
 */
open class HttpHandler(val callback: IHttpCallback, val credentials: Credentials) {

    private val TAG = "HttpHandler"
    /**
     * Null until authenticate runs; the SMS calls return at once, with no callback, while it is
     * still null.
     */
    private var httpClient: HttpClient? = null
    private var httpJob: Job? = null
    private var baseUrl: String? = null
    private var authToken: String? = null
    private var sessionId: String? = null
    /**
     * First path segment of both card-session calls; with "v1" the request goes to
     * baseUrl/v1/card-session, or baseUrl/v1/card-session/verify.
     */
    var path = "v1"

    /**
     * Sets baseUrl and the client before anything else, so a later SMS call finds them even if the
     * token request is still pending or has failed.
     */
    fun authenticate(url: String, authToken: String? = null) {
        this.baseUrl = url
        this.httpClient = createHttpClient(credentials)

        // An AUTH_TOKEN credential needs no request: onAuthenticated fires at once on the caller's
        // thread, and the !! throws there if that token is null.
        if (credentials.credentialsType == CredentialsType.AUTH_TOKEN) {
            this.authToken = credentials.authToken
            callback.onAuthenticated(credentials.authToken!!)
            return
        }

        // In every other case the token is fetched in the background, and onAuthenticated or
        // onConnectionFailed arrives on a Default dispatcher thread.
        httpJob = CoroutineScope(dispatcher).launch {
            try {
                val client = httpClient ?: return@launch
                // Posts to url/auth/token with the API key, not a token, as the bearer value.
                val response = client.post(url) {

                    url {
                        appendPathSegments("auth", "token")
                    }

                    this.header("Authorization", "Bearer ${credentials.apiKey}")
                }
                Log.log(LogLevel.DEBUG, TAG, "Authenticate response ${response.status}")
                // Only 200 counts as success; a 201 or any other status is reported as
                // AUTHENTICATION_FAILED, with the status text as the message.
                if (response.status != HttpStatusCode.OK) {
                    Log.log(LogLevel.ERROR, TAG, "Non-successful response in HTTP authenticate()")
                    callback.onConnectionFailed(WebSocketError.AUTHENTICATION_FAILED, response.status.toString(), Throwable(response.status.toString()))
                    return@launch
                }
                // The whole response body is taken as the token, without parsing.
                this@HttpHandler.authToken = response.bodyAsText()
                this@HttpHandler.authToken?.let { callback.onAuthenticated(it) }
            } catch (e: CancellationException) {
                // ignore
            } catch (e: Exception) {
                Log.log(LogLevel.ERROR, TAG, "Exception in HTTP authenticate()", e)
                callback.onConnectionFailed(WebSocketError.AUTHENTICATION_FAILED, e.message ?: "", e)

                Log.log(LogLevel.DEBUG, TAG, "message is ${e.message}")
                Log.log(LogLevel.DEBUG, TAG, "cause.message is ${e.cause?.message}")
                Log.log(LogLevel.DEBUG, TAG, "stack trace to string is: ${e.stackTraceToString()}")

            } finally {
                // Each launch overwrites httpJob, so a second request started before the first
                // ends replaces the reference; only the request still referenced clears it, so
                // close() cancels the latest request while it runs.
                if (httpJob == coroutineContext.job) httpJob = null
            }
        }
    }


    /**
     * smsSenderId and both templates are accepted, but none of them is sent in the payload.
     */
    fun requestSmsToken(phoneNumber: String, smsSenderId: String, smsTextTemplate: String, smsTextReassignmentTemplate: String) {
        httpJob = CoroutineScope(dispatcher).launch {
            try {
                val client = httpClient ?: return@launch

                // JsonPrimitive prints as a quoted, escaped JSON string, so phone number 0151
                // becomes "phoneNumber": "0151" and any quotes inside it stay valid JSON.
                val payload = "{ \"customerId\": \"Customer1\", \"phoneNumber\": ${JsonPrimitive(phoneNumber)}}"
                Log.log(LogLevel.DEBUG, TAG, "payload is $payload")

                // baseUrl!! throws if authenticate never ran; the catch below then reports it
                // through onRequestSmsTokenFailed.
                val response = client.post(baseUrl!!) {

                    url {
                        appendPathSegments(path, "card-session")
                    }

                    // For non-AUTH_TOKEN credentials this needs authenticate to have finished; if
                    // it is still running, authToken!! throws and the request is reported as
                    // failed.
                    if (credentials.credentialsType != CredentialsType.AUTH_TOKEN) {
                        bearerAuth(authToken!!)
                    }

                    contentType(ContentType.Application.Json)
                    setBody(payload)
                }

                Log.log(LogLevel.DEBUG, TAG, "create card-session response ${response.status}")

                // Only 201 creates a session; if the body has no cardSessionId, nothing is stored
                // and no callback fires.
                if (response.status == HttpStatusCode.Created) {
                    // Store the new sessionId.
                    val responseText = response.bodyAsText()
                    Log.log(LogLevel.DEBUG, TAG, "response is $responseText")
                    val jsonObject = Json.decodeFromString<JsonObject>(responseText)
                    Log.log(LogLevel.DEBUG, TAG, "jsonobject is $jsonObject")
                    jsonObject["cardSessionId"]?.jsonPrimitive?.content?.let {
                        sessionId = it
                        callback.onSessionCreated(it)
                        callback.onSmsTokenVerification("SUCCESS")
                    }
                } else if (response.status.value == 428) { // Status code 428 (Precondition Required)
                    val responseText = response.bodyAsText()
                    Log.log(LogLevel.DEBUG, TAG, "response is $responseText")
                    val jsonObject = Json.decodeFromString<JsonObject>(responseText)
                    Log.log(LogLevel.DEBUG, TAG, "jsonobject is $jsonObject")
                } else {
                    val responseText = response.bodyAsText()
                    Log.log(LogLevel.DEBUG, TAG, "response is $responseText")
                    val jsonObject = Json.decodeFromString<JsonObject>(responseText)
                    Log.log(LogLevel.DEBUG, TAG, "jsonobject is $jsonObject")
                    callback.onRequestSmsTokenFailed(responseText)
                }
            } catch (e: CancellationException) {
                // ignore
            } catch (e: Exception) {
                // Any exception other than cancellation, including a failed !! or bad JSON, ends
                // up here, so the caller gets one failure callback.
                Log.log(LogLevel.ERROR, TAG, "Exception in HTTP requestSmsToken()", e)
                callback.onRequestSmsTokenFailed(e.message ?:"")

                Log.log(LogLevel.DEBUG, TAG, "message is ${e.message}")
                Log.log(LogLevel.DEBUG, TAG, "cause.message is ${e.cause?.message}")
                Log.log(LogLevel.DEBUG, TAG, "stack trace to string is: ${e.stackTraceToString()}")
            } finally {
                if (httpJob == coroutineContext.job) httpJob = null
            }
        }
    }

    /**
     * Follows the same flow as requestSmsToken, needs the same authenticate call first, and a
     * success here also stores the session and sends onSessionCreated.
     */
    fun verifySmsToken(phoneNumber: String, smsToken: String) {
        httpJob = CoroutineScope(dispatcher).launch {
            try {
                val client = httpClient ?: return@launch
                // Both values are quoted by JsonPrimitive, so a code such as 123456 is sent as the
                // JSON string "123456", not a number.
                val payload = "{ \"customerId\": \"Customer1\", \"phoneNumber\": ${JsonPrimitive(phoneNumber)}, \"verificationCode\": ${JsonPrimitive(smsToken)}}"
                Log.log(LogLevel.DEBUG, TAG, "payload is $payload")
                val response = client.post(baseUrl!!) {

                    url {
                        appendPathSegments(path, "card-session", "verify")
                    }

                    if (credentials.credentialsType != CredentialsType.AUTH_TOKEN) {
                        bearerAuth(authToken!!)
                    }

                    contentType(ContentType.Application.Json)
                    setBody(payload)
                }

                Log.log(LogLevel.DEBUG, TAG, "verify card-session response ${response.status}")

                if (response.status == HttpStatusCode.Created) {
                    // Store the new sessionId.
                    val responseText = response.bodyAsText()
                    Log.log(LogLevel.DEBUG, TAG, "response is $responseText")
                    val jsonObject = Json.decodeFromString<JsonObject>(responseText)
                    Log.log(LogLevel.DEBUG, TAG, "jsonobject is $jsonObject")
                    jsonObject["cardSessionId"]?.jsonPrimitive?.content?.let {
                        sessionId = it
                        callback.onSessionCreated(it)
                        callback.onSmsTokenVerification("SUCCESS")
                    }
                } else if (response.status == HttpStatusCode.Forbidden) {
                    val responseText = response.bodyAsText()
                    Log.log(LogLevel.DEBUG, TAG, "response is $responseText")
                    val jsonObject = Json.decodeFromString<JsonObject>(responseText)
                    Log.log(LogLevel.DEBUG, TAG, "jsonobject is $jsonObject")
                    callback.onSmsTokenVerification("FAILED")
                } else {
                    val responseText = response.bodyAsText()
                    Log.log(LogLevel.DEBUG, TAG, "response is $responseText")
                    val jsonObject = Json.decodeFromString<JsonObject>(responseText)
                    Log.log(LogLevel.DEBUG, TAG, "jsonobject is $jsonObject")
                    callback.onVerifySmsTokenFailed(responseText)
                }
            } catch (e: CancellationException) {
                // ignore
            } catch (e: Exception) {
                Log.log(LogLevel.ERROR, TAG, "Exception in HTTP verifySmsToken()", e)
                callback.onVerifySmsTokenFailed(e.message ?:"")

                Log.log(LogLevel.DEBUG, TAG, "message is ${e.message}")
                Log.log(LogLevel.DEBUG, TAG, "cause.message is ${e.cause?.message}")
                Log.log(LogLevel.DEBUG, TAG, "stack trace to string is: ${e.stackTraceToString()}")
            } finally {
                if (httpJob == coroutineContext.job) httpJob = null
            }
        }
    }

    /**
     * Only the latest request can be cancelled, since each call's scope is not kept. The client is
     * closed but stays set, so the SMS calls will still try to use it.
     */
    fun close() {
        httpJob?.cancel()
        httpClient?.close()
    }

    companion object {
        /**
         * Shared by every instance, so all requests and their callbacks run on the Default pool,
         * never on the thread that called.
         */
        private val dispatcher = Dispatchers.Default
    }
}
