/*
 * Carries the traffic between the app and a cardlink server over a WebSocket, in both directions.
 * For each outgoing request, a payload object is turned into JSON and Base64-encoded, then wrapped
 * in a CardlinkMessage with a type constant. That message becomes the first element of a
 * three-element JSON array, which is handed to webSocketHandler. Incoming frames return through
 * onMessageReceived, which checks for an encoded error first, then extracts the message object and
 * dispatches on its type to the callback, while socket events are forwarded unchanged. connect
 * must run before any send method, because each one reads the lateinit sessionId.
 */
package de.sellero.health.service.cardlink.sdk

import de.sellero.health.service.cardlink.sdk.card.IResponseApdu
import de.sellero.health.service.cardlink.sdk.server.ApduResponsePayload
import de.sellero.health.service.cardlink.sdk.server.CardlinkMessage
import de.sellero.health.service.cardlink.sdk.server.CardlinkMessage.Companion.TYPE_BUNDLES_FROM_AVS
import de.sellero.health.service.cardlink.sdk.server.CardlinkMessage.Companion.TYPE_CONFIRM_SMS_CODE
import de.sellero.health.service.cardlink.sdk.server.CardlinkMessage.Companion.TYPE_CONFIRM_SMS_CODE_RESPONSE
import de.sellero.health.service.cardlink.sdk.server.CardlinkMessage.Companion.TYPE_EHEX_PRESCRIPTIONS
import de.sellero.health.service.cardlink.sdk.server.CardlinkMessage.Companion.TYPE_GENERIC_ERROR_MESSAGE
import de.sellero.health.service.cardlink.sdk.server.CardlinkMessage.Companion.TYPE_INVALID_PAYLOAD_ERROR_MESSAGE
import de.sellero.health.service.cardlink.sdk.server.CardlinkMessage.Companion.TYPE_READY
import de.sellero.health.service.cardlink.sdk.server.CardlinkMessage.Companion.TYPE_RECEIVE_TASK_LIST_ERROR
import de.sellero.health.service.cardlink.sdk.server.CardlinkMessage.Companion.TYPE_REGISTER_EGK
import de.sellero.health.service.cardlink.sdk.server.CardlinkMessage.Companion.TYPE_REQUEST_SMS_CODE
import de.sellero.health.service.cardlink.sdk.server.CardlinkMessage.Companion.TYPE_REQUEST_SMS_CODE_RESPONSE
import de.sellero.health.service.cardlink.sdk.server.CardlinkMessage.Companion.TYPE_SEND_APDU
import de.sellero.health.service.cardlink.sdk.server.CardlinkMessage.Companion.TYPE_SEND_APDU_RESPONSE
import de.sellero.health.service.cardlink.sdk.server.CardlinkMessage.Companion.TYPE_TOKENS_FROM_AVS
import de.sellero.health.service.cardlink.sdk.server.ConfirmSmsCode
import de.sellero.health.service.cardlink.sdk.server.EhexGenericError
import de.sellero.health.service.cardlink.sdk.server.ErxMessage
import de.sellero.health.service.cardlink.sdk.server.GenericErrorPayload
import de.sellero.health.service.cardlink.sdk.server.RegisterEgkPayload
import de.sellero.health.service.cardlink.sdk.server.SmsPayload
import de.sellero.health.service.cardlink.sdk.server.TaskListErrorPayload
import de.sellero.health.service.cardlink.sdk.websocket.IWebSocketCallback
import de.sellero.health.service.cardlink.sdk.websocket.WebSocketError
import de.sellero.health.service.cardlink.sdk.websocket.WebSocketHandler

import io.ktor.util.decodeBase64Bytes
import io.ktor.util.decodeBase64String
import io.ktor.util.encodeBase64

import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * The handler passes itself to WebSocketHandler as the socket callback, so every socket event
 * comes back through the override methods below and is relayed to callback.
 */
open class CardlinkServerCommunicationHandler(
    val cardlinkServerUrl: String,
    val callback: ICardlinkServerCommunicationCallback,
    val credentials: Credentials
) : IWebSocketCallback {

    private val TAG: String = "CardlinkServerCommunicationHandler"

    /**
     * Built during construction with this instance and the credentials, so the socket reports its
     * connection, closing and incoming text to this class.
     */
    open val webSocketHandler: WebSocketHandler = WebSocketHandler(this, credentials)

    /**
     * Assigned only by connect; every send method reads it, so calling one before connect throws
     * UninitializedPropertyAccessException.
     */
    lateinit var sessionId: String

    var useSessionId: String? = null

    /**
     * Holds the sender id passed to the latest requestSmsToken call.
     */
    var useSmsSenderId: String? = null

    /**
     * Stores the id before the socket is opened, so that messages sent once the connection is up
     * can carry it; the connection outcome is reported through onConnected or onConnectionFailed.
     */
    open fun connect(sessionId: String) {
        this.sessionId = sessionId
        webSocketHandler.connect(cardlinkServerUrl)
    }

    /**
     * Sends a TYPE_REQUEST_SMS_CODE message carrying the sender id, text templates and phone
     * number; the server's TYPE_REQUEST_SMS_CODE_RESPONSE is only logged by onMessageReceived and
     * reaches no callback.
     */
    open fun requestSmsToken(
        phoneNumber: String,
        smsSenderId: String,
        smsTextTemplate: String,
        smsTextReassignmentTemplate: String
    ) {
        useSmsSenderId = smsSenderId
        val smsPayload =
            SmsPayload(smsSenderId, smsTextTemplate, phoneNumber, smsTextReassignmentTemplate)
        val payload =
            Json.encodeToString(smsPayload).encodeBase64()
        val websocketMessage =
            CardlinkMessage(TYPE_REQUEST_SMS_CODE, payload)
        // The frame is a JSON array of the message object followed by two strings, both the
        // session id here; for sessionId "abc" it reads [<message>,"abc","abc"]. sendApduResponse
        // puts a correlation id in the third slot instead.
        val msg: String =
            buildJsonArray {
                add(Json.encodeToJsonElement(websocketMessage))
                add(JsonPrimitive(sessionId))
                add(JsonPrimitive(sessionId))
            }.toString()
        webSocketHandler.sendMessage(msg)
    }

    /**
     * Sends the code as a TYPE_CONFIRM_SMS_CODE message whose payload sets only smsCode; the
     * verdict comes back as TYPE_CONFIRM_SMS_CODE_RESPONSE and reaches
     * callback.onSmsTokenVerification.
     */
    open fun verifySmsToken(phoneNumber: String, smsToken: String) {
        val smsPayload =
            SmsPayload(smsCode = smsToken)
        val payload = Json.encodeToString(smsPayload).encodeBase64()
        val websocketMessage =
            CardlinkMessage(TYPE_CONFIRM_SMS_CODE, payload)
        val msg: String =
            buildJsonArray {
                add(Json.encodeToJsonElement(websocketMessage))
                add(JsonPrimitive(sessionId))
                add(JsonPrimitive(sessionId))
            }.toString()
        webSocketHandler.sendMessage(msg)
    }

    /**
     * Uses the same framing as the SMS requests; logs the payload JSON before Base64 encoding and
     * the full frame afterwards.
     */
    fun sendRegisterEgk(registerEgkPayload: RegisterEgkPayload) {
        Log.logfull(
            TAG,
            "RegisterEgk: ${Json.encodeToString(registerEgkPayload)}"
        )
        val payload = Json.encodeToString(registerEgkPayload).encodeBase64()
        val websocketMessage =
            CardlinkMessage(TYPE_REGISTER_EGK, payload)
        val msg: String =
            buildJsonArray {
                add(Json.encodeToJsonElement(websocketMessage))
                add(JsonPrimitive(sessionId))
                add(JsonPrimitive(sessionId))
            }.toString()
        Log.logfull(TAG, "Message: $msg")
        webSocketHandler.sendMessage(msg)
    }

    fun sendApduResponse(response: IResponseApdu, correlationId: String) {
        // The response bytes are Base64-encoded inside the payload, and the payload JSON is then
        // Base64-encoded again, so the card bytes are encoded twice in the frame.
        val payload = ApduResponsePayload(sessionId, response.bytes.encodeBase64())
        val encodedPayload = Json.encodeToString(payload).encodeBase64()
        val websocketMessage = CardlinkMessage(TYPE_SEND_APDU_RESPONSE, encodedPayload)
        val msg: String =
            buildJsonArray {
                add(Json.encodeToJsonElement(websocketMessage))
                add(JsonPrimitive(sessionId))
                // The third slot carries the correlation id taken from the TYPE_SEND_APDU frame,
                // not the session id as in the other send methods.
                add(JsonPrimitive(correlationId))
            }.toString()
        Log.logfull(TAG, "Message: $msg")
        webSocketHandler.sendMessage(msg)
    }

    open fun close() {
        // Only asks the handler to disconnect; completion is reported later through
        // onDisconnected.
        webSocketHandler.disconnect()
    }

    /**
     * Implements WebSocketCallback. Called by [WebSocketHandler] upon successful
     * connection to cardlink-server. Calls [ICardlinkServerCommunicationCallback.onConnected]
     */
    override fun onConnected() {
        callback.onConnected()
    }

    /**
     * Implements WebSocketCallback. Called by [WebSocketHandler] upon connection failure to cardlink-server.
     */
    override fun onConnectionFailed(error: WebSocketError, message: String, throwable: Throwable?) {
        callback.onConnectionFailed(error, message ,throwable)
    }

    /**
     * Implements WebSocketCallback. Called by [WebSocketHandler] when web socket was closed.
     */
    override fun onDisconnected() {
        callback.onDisconnected()
    }

    /**
     * Implements WebSocketCallback. Called by [WebSocketHandler] upon receiving a message from
     * cardlink-server. Processes the message and forwards it to the callback
     *
     * @param message Message received from cardlink-server
     */
    override fun onMessageReceived(message: String) {
        // Only SerializationException is caught and logged; any other exception from the steps
        // below, such as the IllegalArgumentException from jsonArray on an object-form
        // TYPE_SEND_APDU message, propagates to the WebSocketHandler that called this method.
        try {
            Log.d(TAG,"Received message: $message")
            // A frame not beginning with a bracket or brace is passed on unparsed as text; leading
            // whitespace counts as well, so " [1]" goes to onTextMessage.
            if (!message.startsWith("[") && !message.startsWith("{")) {
                callback.onTextMessage(message)
                return
            }

            val jsonElement = Json.parseToJsonElement(message)

            // The error check runs before normal dispatch. When it succeeds, the three fields are
            // joined with "|", e.g. code 500, name X and message Y give "500|X|Y", and any null
            // field is written as "null".
            val ehexError = getEhexError(jsonElement)
            if (ehexError != null) {
                callback.onGenericErrorMessage(
                    "${ehexError.error?.code}|${ehexError.error?.name}|${ehexError.error?.message}",
                    null
                )
                return
            }

            // Null when the frame is an empty array or an array whose first element is not an
            // object; getTopLevelJsonObject has already logged a warning and the frame is dropped.
            val topLevelJsonObject = getTopLevelJsonObject(jsonElement)
            if (topLevelJsonObject == null) {
                return
            }

            // A message object whose fields do not fit CardlinkMessage throws
            // SerializationException here, which the outer catch logs.
            val cardlinkMessage = Json.decodeFromJsonElement<CardlinkMessage>(topLevelJsonObject)
            val type = cardlinkMessage.type
            Log.d(TAG,"message type is $type")
            when (type) {
                null -> {
                    Log.d(TAG, "Message: $topLevelJsonObject")
                    Log.d(TAG, "Received message with no \"type\" property, ignoring")
                }

                TYPE_REQUEST_SMS_CODE_RESPONSE -> {
                    // The decoded answer is only logged, and a missing payload does nothing.
                    val requestSmsCodeResponse = cardlinkMessage.payload?.decodeBase64String()
                    if (requestSmsCodeResponse != null) {
                        Log.d(TAG, "Decoded response to: ${requestSmsCodeResponse}")
                    }
                }

                TYPE_CONFIRM_SMS_CODE_RESPONSE -> {
                    val confirmSmsResponse = cardlinkMessage.payload?.decodeBase64String()
                    if (confirmSmsResponse != null) {
                        Log.d(TAG, "Decoded response to: ${confirmSmsResponse}")
                        // Parsed with the strict default Json; a missing payload produces no
                        // callback at all.
                        val confirmSmsCode = Json.decodeFromString<ConfirmSmsCode>(confirmSmsResponse)
                        callback.onSmsTokenVerification(confirmSmsCode.result)
                    }
                }

                TYPE_GENERIC_ERROR_MESSAGE -> {
                    val errorMessage = cardlinkMessage.payload?.decodeBase64String()
                    if (errorMessage != null) {
                        Log.logfull(TAG, "Error message ${errorMessage}")
                        // The error text and stacktrace from the decoded payload go to the same
                        // callback that receives the joined EHEX error string.
                        val em = Json.decodeFromString<GenericErrorPayload>(errorMessage)
                        callback.onGenericErrorMessage(em.error, em.stacktrace)
                    } else {
                        Log.error(TAG, "Received message of type GENERIC_ERROR but without payload")
                    }
                }

                "receiveTaskListError", TYPE_RECEIVE_TASK_LIST_ERROR -> {
                    // Both the literal name and the constant select this branch.
                    val errorMessage = cardlinkMessage.payload?.decodeBase64String()

                    if (errorMessage != null) {
                        Log.logfull(TAG, "Task List Error message ${errorMessage}")
                        // Lenient parsing is used only for this payload, so relaxed JSON such as
                        // unquoted string values is accepted here but not in the other branches.
                        val em = Json { isLenient = true }.decodeFromString<TaskListErrorPayload>(errorMessage)
                        callback.onTaskListErrorMessage(em.cardSessionId, em.status, em.tistatus, em.rootcause, em.errormessage)
                    } else {
                        Log.error(TAG, "Received message of type TASK_LIST_ERROR but without payload")
                    }
                }


                TYPE_INVALID_PAYLOAD_ERROR_MESSAGE -> {
                    // The decoded text is only logged; no callback is made.
                    val errorMessage = cardlinkMessage.payload?.decodeBase64String()
                    Log.logfull(TAG, "Invalid payload message ${errorMessage}")
                }

                TYPE_READY -> {
                    // This message carries no payload that is read; it only triggers onReady.
                    Log.debug(TAG, "Got Ready message")
                    callback.onReady()
                }

                TYPE_SEND_APDU -> {
                    // The array form is assumed here: index 2 must be a primitive holding the
                    // correlation id, which is echoed back by sendApduResponse so the server can
                    // match the response to this request. A plain object message of this type
                    // throws here.
                    val correlationID = jsonElement.jsonArray[2].jsonPrimitive.content
                    // Written to standard output in addition to the Log calls used elsewhere.
                    println("CorrelationID is $correlationID")
                    val apduMessage = cardlinkMessage.payload?.decodeBase64String()
                    if (apduMessage != null) {
                        // The decoded payload must be a JSON object; its "apdu" field holds the
                        // command bytes in Base64. If that field is missing, no callback fires and
                        // no APDU response is sent back.
                        val apduObj = Json.parseToJsonElement(apduMessage).jsonObject
                        val apdu = apduObj["apdu"]?.jsonPrimitive
                        apdu?.let {
                            callback.onSendApduMessage(it.content.decodeBase64Bytes(),correlationID)
                        }
                    }
                }

                TYPE_TOKENS_FROM_AVS -> {
                    Log.debug(TAG,"Got E-Rezepte Tokens from AVS")
                    Log.debug(TAG,"Message: $topLevelJsonObject")
                    Log.debug(TAG,"Payload is ${cardlinkMessage.payload}")
                    // The payload decodes to a nested CardlinkMessage whose tokens field is passed
                    // on, with "" when that field is absent.
                    val tokensJson = cardlinkMessage.payload?.decodeBase64String()
                    if (tokensJson != null) {
                        Log.debug(TAG, "Decoded response to: ${tokensJson}")
                        val tokensMessage =
                            Json.decodeFromString<CardlinkMessage>(tokensJson)
                        callback.onPrescriptionTokens(tokensMessage.tokens ?: "")
                    }
                }

                TYPE_BUNDLES_FROM_AVS -> {
                    Log.debug(TAG,"Got E-Rezepte Bundles from AVS")
                    Log.debug(TAG,"Message: $topLevelJsonObject")
                    val bundlesJson = cardlinkMessage.payload?.decodeBase64String()
                    if (bundlesJson != null) {
                        Log.debug(TAG, "Decoded response to: ${bundlesJson}")
                        val bundlesMessage =
                            Json.decodeFromString<CardlinkMessage>(bundlesJson)
                        // A missing bundles field yields a list holding one empty string, not an
                        // empty list.
                        callback.onPrescriptionBundles(bundlesMessage.bundles ?: listOf(""))
                    }
                }

                TYPE_EHEX_PRESCRIPTIONS -> {
                    Log.debug(TAG,"Got ERX message")
                    Log.debug(TAG,"Message $topLevelJsonObject")
                    val erxJson = cardlinkMessage.payload?.decodeBase64String()
                    if (erxJson != null) {
                        Log.logfull(TAG, "Decoded response to: ${erxJson}")
                        val erxMessage = Json.decodeFromString<ErxMessage>(erxJson)

                        // Builds a FHIR searchset Bundle whose total is the number of erx entries
                        // (0 when the list is absent), even though entries without a matching Task
                        // are skipped below, so total can exceed the entries appended.
                        // Each Bundle gets a fresh id and the time it is built.
                        val timestamp = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'+00:00'", Locale.ROOT)
                            .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
                        val tokenBuilder = StringBuilder("<Bundle xmlns=\"http://hl7.org/fhir\"><id value=\"${UUID.randomUUID()}\"/><type value=\"searchset\"/><timestamp value=\"$timestamp\"/><total value=\"${erxMessage.erx?.size ?: 0}\"/>")
                        erxMessage.erx?.forEach { entry ->
                            entry.taskbundle?.let { task ->
                                val regex = "(<entry>.*?<Task>.*?</Task>.*?</entry>)".toRegex()
                                val matchResult = regex.find(task)
                                matchResult?.let {
                                    tokenBuilder.append(it.value).append("\n")
                                }
                            }
                        }
                        tokenBuilder.append("</Bundle>")


                        // Tokens are delivered before bundles, so the callback sees the assembled
                        // Bundle first.
                        callback.onPrescriptionTokens(tokenBuilder.toString())

                        // One string per erx entry in order, with "" for a missing eprescription,
                        // so the list size equals the total written above; the list is empty when
                        // erx is null.
                        val bundleList = mutableListOf<String>()
                        erxMessage.erx?.forEach { entry ->
                            bundleList.add(entry.eprescription ?: "")
                        }
                        callback.onPrescriptionBundles(bundleList)
                    }
                }

                else -> {
                    Log.d(TAG, "Message: $topLevelJsonObject")
                    Log.d(TAG, "Unknown type: $type")
                }
            }
        } catch (e: SerializationException) {
            Log.error(TAG, "onMessageReceived could not process message", e)
        }
    }

    /**
     * Only an array whose first element is a JSON string qualifies; [1] or a leading object is
     * skipped. Any exception during decoding is swallowed and null returned, so malformed input
     * falls through to normal processing.
     */
    private fun getEhexError(jsonElement: JsonElement): EhexGenericError? {
        try {
            ((jsonElement as? JsonArray)?.firstOrNull() as? JsonPrimitive)?.takeIf { it.isString }?.let {
                val decodedError = it.content.decodeBase64String()
                    Log.logfull(TAG, "Decoded EHEX response to: ${decodedError}")
                // Returns null, and processing continues, when the decoded text is the JSON
                // literal null.
                return Json.decodeFromString<EhexGenericError?>(decodedError)
            }
        } catch (e: Exception) { }
        return null
    }

    /**
     * An object is returned as is; for an array only its first element is considered, and only
     * when it is an object, otherwise a warning is logged and null returned.
     */
    private fun getTopLevelJsonObject(jsonElement: JsonElement) = when (jsonElement) {
        is JsonObject -> jsonElement
        is JsonArray -> {
            val firstJsonElement = jsonElement.firstOrNull()
            if (firstJsonElement != null) {
                // The message object is expected as the first element of the JSON array.
                if (firstJsonElement is JsonObject) {
                    firstJsonElement
                } else {
                    Log.warn(TAG, "First element of JSON array was not an object: $jsonElement")
                    null
                }
            } else {
                Log.warn(TAG, "JSON array empty: $jsonElement")
                null
            }
        }
        else -> {
            Log.warn(TAG, "JSON element is neither an object nor an array: $jsonElement")
            null
        }
    }
}
