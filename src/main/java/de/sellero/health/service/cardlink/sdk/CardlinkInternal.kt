/*
 * Drives one Cardlink session from connection to prescriptions. An initialize overload picks the
 * server handler (client keystore or auth token) and connects. Then requestSmsToken and
 * verifySmsToken confirm the phone number, and startScan creates the card handler. After that the
 * two handlers talk only through this object: server APDUs go to the card through
 * onSendApduMessage, and card responses go back through onApduResponse, each paired by a
 * correlation id. onApduExchangeCompleted starts a timeout, which the arrival of tokens or bundles
 * cancels. Every failure goes through onError, and every report is queued on the callback channel
 * in the order it was sent. initialize must run before the SMS calls, and
 * readCardDataForRegisterEgkPayload before createRegisterEgkPayload.
 */
package de.sellero.health.service.cardlink.sdk

import de.sellero.health.service.cardlink.sdk.card.CommandApdu
import de.sellero.health.service.cardlink.sdk.card.IResponseApdu
import de.sellero.health.service.cardlink.sdk.platform.generateSessionId
import de.sellero.health.service.cardlink.sdk.server.HashCheckData
import de.sellero.health.service.cardlink.sdk.server.RegisterEgkPayload
import de.sellero.health.service.cardlink.sdk.websocket.WebSocketError
import io.ktor.util.encodeBase64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Receives every call of [Cardlink] and every report of the server and card handlers, moves
 * [state] along [CardlinkState]'s order and hands each report to [callback], in order, through the
 * callback channel.
 */
internal object CardlinkInternal : ICommunicationCallback {

    val tag = "CardlinkInternal"

    /**
     * When false, requestSmsToken still sends the request, then also launches
     * requestSmsTokenBypass on a background coroutine.
     */
    var smsEnabled = true

    /**
     * Volatile, so that a state written on one thread is seen on another by the checks in
     * requestSmsToken, onConnected, onDisconnected, onCardRemoved and onPrescriptionsArrived.
     */
    @Volatile
    var state = CardlinkState.UNINITIALIZED

    /**
     * Replaced by every initialize through startSession. It is lateinit, so any read before the
     * first initialize throws UninitializedPropertyAccessException.
     */
    lateinit var callback: ICardlinkCallback

    /**
     * Set by the initialize overload. requestSmsToken, verifySmsToken, createRegisterEgkPayload
     * and onApduResponse use it without a check, so they need initialize first; only shutdown
     * checks isInitialized.
     */
    lateinit var cardlinkServerCommunicationHandler: CardlinkServerCommunicationHandler

    /**
     * Set by onApduExchangeCompleted; cancelled and cleared when prescriptions arrive and on
     * shutdown.
     */
    var prescriptionTimeoutJob: Job? = null

    /**
     * Null until the first initialize. Every send uses trySend on this unlimited channel, which
     * never suspends; while the field is null the ?. drops the report, and on a closed channel
     * trySend fails without throwing.
     */
    private var callbackChannel: Channel<() -> Unit>? = null
    /**
     * Null when no scan runs. While it is null, onSendApduMessage drops server APDUs and
     * readCardDataForRegisterEgkPayload returns false.
     */
    private var cardCommunicationHandler: CardCommunicationHandler? = null
    /**
     * Kept from requestSmsToken for verifySmsToken, which sends it along with the token; it is
     * still empty if no request was made.
     */
    private var phoneNumber = ""
    /**
     * Written only by a read that has a card handler. After such a read all nine keys exist, so
     * getValue in createRegisterEgkPayload throws NoSuchElementException only when no read has
     * ever filled the map.
     */
    private var cardData = mapOf<String, String>()

    /** Connects over WSS to [cardlinkServerUrl] with client-certificate TLS from [keystore]. */
    fun initialize(cardlinkServerUrl: String, callback: ICardlinkCallback, keystore: String, keystorePassword: String) {
        // The session starts first, so the state is already CONNECTING_TO_CARDLINK_SERVER when
        // connect runs; onConnected advances only from that state.
        startSession(callback)
        cardlinkServerCommunicationHandler = CardlinkServerCommunicationHandler(
            cardlinkServerUrl, this, Credentials.withKeystore(keystore, keystorePassword)
        )
        // Each connect gets a new id from generateSessionId, so a second initialize never reuses
        // the first session id.
        cardlinkServerCommunicationHandler.connect(generateSessionId())
    }

    /** Authenticates over HTTP(S) with [authToken]; the WebSocket follows once a session exists. */
    fun initialize(cardlinkServerUrl: String, callback: ICardlinkCallback, authToken: String) {
        startSession(callback)
        // Stored in the same CardlinkServerCommunicationHandler field, so the rest of this object
        // treats both server handlers alike.
        cardlinkServerCommunicationHandler = CardlinkServerCommunicationHandlerEhex(
            cardlinkServerUrl, this, Credentials.withAuthToken(authToken)
        )
        cardlinkServerCommunicationHandler.connect(generateSessionId())
    }

    /** A new callback channel for [callback], then CONNECTING_TO_CARDLINK_SERVER as its first report. */
    private fun startSession(callback: ICardlinkCallback) {
        // A second initialize replaces the callback of the first.
        this.callback = callback
        // The old session's channel is closed, so later trySend calls on it fail and only the new
        // channel takes reports.
        callbackChannel?.close()
        // With UNLIMITED capacity, trySend on an open channel never fails because the buffer is
        // full, so no report is lost while the loop is busy.
        val channel = Channel<() -> Unit>(Channel.UNLIMITED)
        callbackChannel = channel
        // The loop gets the local channel, not the field, so it keeps reading its own session's
        // queue after a later initialize swaps the field.
        CoroutineScope(Dispatchers.Default).launch { cardlinkCallbackChannelLoop(channel) }
        updateState(CardlinkState.CONNECTING_TO_CARDLINK_SERVER)
    }

    /**
     * State REQUESTING_SMS_TOKEN is set before the handler call. Any answer that the handler
     * reports during the call overwrites it, and the check after the call depends on that.
     */
    fun requestSmsToken(
        phoneNumber: String,
        smsSenderId: String,
        smsTextTemplate: String,
        smsTextReassignmentTemplate: String
    ) {
        this.phoneNumber = phoneNumber
        updateState(CardlinkState.REQUESTING_SMS_TOKEN)
        cardlinkServerCommunicationHandler.requestSmsToken(
            phoneNumber,
            smsSenderId,
            smsTextTemplate,
            smsTextReassignmentTemplate
        )
        // No report tells that the SMS went out, so the wait for it starts here, unless the request's
        // answer (a session created without SMS, or a failure) has already moved the state on.
        if (state == CardlinkState.REQUESTING_SMS_TOKEN) updateState(CardlinkState.WAITING_FOR_SMS_TOKEN)
        // In bypass mode the state has already moved on to WAITING_FOR_SMS_TOKEN or further when
        // the bypass coroutine starts.
        if (!smsEnabled) CoroutineScope(Dispatchers.Default).launch { requestSmsTokenBypass() }
    }

    /**
     * Sends the phone number stored by the last requestSmsToken. The answer comes back through
     * onSmsTokenVerification or onVerifySmsTokenFailed.
     */
    fun verifySmsToken(smsToken: String) {
        updateState(CardlinkState.VERIFYING_SMS_TOKEN)
        cardlinkServerCommunicationHandler.verifySmsToken(phoneNumber, smsToken)
    }

    fun startScan(can: String) {
        // matches tests the whole string against six ASCII digits: "123456" passes, while "12345"
        // or "12345a" gives INVALID_CAN. The early return leaves any earlier card handler open.
        if (!can.matches(Regex("[0-9]{6}"))) {
            onError(CardlinkError.INVALID_CAN, "CAN must be 6 digits", CardlinkAction.START_SCAN)
            return
        }
        // A fresh handler per scan, so no card state of an earlier scan is kept.
        cardCommunicationHandler?.close()
        // With also, the new handler is stored only after its startScan call returns.
        cardCommunicationHandler = CardCommunicationHandler(this).also { it.startScan(can) }
        updateState(CardlinkState.WAITING_FOR_CARD)
    }

    fun stopScan() {
        // Closing the handler and clearing the field makes later server APDUs no-ops and card
        // reads return false.
        cardCommunicationHandler?.close()
        cardCommunicationHandler = null
    }

    fun shutdown() {
        // The timeout job and the scan are stopped before the state changes and the server
        // connection closes.
        prescriptionTimeoutJob?.cancel()
        prescriptionTimeoutJob = null
        stopScan()
        // Set before closing, so the disconnect that follows is not reported as an error.
        updateState(CardlinkState.UNINITIALIZED)
        // The isInitialized check covers a shutdown with no earlier initialize, where reading the
        // lateinit field would throw.
        if (::cardlinkServerCommunicationHandler.isInitialized) cardlinkServerCommunicationHandler.close()
        // Closed last, so the UNINITIALIZED report queued above is still on the channel. The next
        // initialize creates a new channel.
        callbackChannel?.close()
    }

    /**
     * All failures end here. The ERROR state report is queued before the error report, so the
     * callback sees onStateChanged first. expectedAction names the call to make next: START_SCAN
     * after a wrong CAN, INITIALIZE after a lost connection.
     */
    fun onError(error: CardlinkError, message: String, expectedAction: CardlinkAction) {
        Log.e(tag, "$error: $message, expected action $expectedAction")
        updateState(CardlinkState.ERROR)
        callbackChannel?.trySend(CardlinkInternalErrorCallback(error, message, expectedAction))
    }

    /** Reports [state], and the scan's progress from WAITING_FOR_CARD (0) to FETCHED_PRESCRIPTIONS (100). */
    fun updateState(state: CardlinkState) {
        // The state is written before anything is queued, so guards reading it on other threads
        // see it no later than the callback does.
        this.state = state
        callbackChannel?.trySend(CardlinkInternalStateCallback(state))
        // The range uses the enum's declaration order, so the states between WAITING_FOR_CARD and
        // FETCHED_PRESCRIPTIONS also report progress.
        if (state in CardlinkState.WAITING_FOR_CARD..CardlinkState.FETCHED_PRESCRIPTIONS) {
            val steps = CardlinkState.FETCHED_PRESCRIPTIONS.ordinal - CardlinkState.WAITING_FOR_CARD.ordinal
            // Integer progress is (ordinal − WAITING_FOR_CARD.ordinal) × 100 / steps. With steps
            // 5, the third state after WAITING_FOR_CARD gives 3 × 100 / 5 = 60; with steps 3, the
            // first gives 100 / 3 = 33, rounded down.
            callbackChannel?.trySend(
                CardlinkInternalProgressCallback(
                    (state.ordinal - CardlinkState.WAITING_FOR_CARD.ordinal) * 100 / steps
                )
            )
        }
    }

    /** Reads the card files registerEGK needs; false when one of them could not be read. */
    fun readCardDataForRegisterEgkPayload(): Boolean {
        // With no scan running there is nothing to read, so the method returns false and cardData
        // keeps its earlier contents.
        val card = cardCommunicationHandler ?: return false
        // The nine reads run in the listed order, and a failed read does not stop the ones after
        // it; an empty string counts as unread in the check below.
        cardData = mapOf(
            "gdo" to card.readGdo(), "atr" to card.readAtr(), "cardVersion" to card.readCardVersion(),
            "cvcAuth" to card.readCvcAuth(), "cvcCA" to card.readCvcCA(),
            "x509AuthRSA" to card.readX509AuthRSA(), "x509AuthECC" to card.readX509AuthECC(),
            "pd" to card.readPersonalData(), "vd" to card.readInsuredData()
        )
        // Only the RSA certificate may be missing (ECC-only cards).
        return cardData.all { (name, value) -> name == "x509AuthRSA" || value.isNotEmpty() }
    }

    /** Null when the insured data hold no VB (insurance start); a missing street hashes as "". */
    fun createRegisterEgkPayload(): RegisterEgkPayload? {
        // Needs an earlier readCardDataForRegisterEgkPayload; with an empty map, getValue throws
        // NoSuchElementException.
        val vb = extractVB(cardData.getValue("vd")) ?: return null
        // The check value is built from the VB and the street, and is sent in Base64 inside
        // HashCheckData.
        val hcv = generateHcv(vb, extractStreet(cardData.getValue("pd")) ?: "")
        // An empty RSA certificate becomes null, so a card without one sends no RSA value.
        // sessionId is the server handler's, and "android" is a fixed value.
        return RegisterEgkPayload(
            cardlinkServerCommunicationHandler.sessionId,
            cardData.getValue("gdo"),
            cardData.getValue("atr"),
            cardData.getValue("cardVersion"),
            cardData.getValue("x509AuthRSA").ifEmpty { null },
            cardData.getValue("x509AuthECC"),
            cardData.getValue("cvcAuth"),
            cardData.getValue("cvcCA"),
            "android",
            HashCheckData(hcv.encodeBase64())
        )
    }

    // ICardlinkServerCommunicationCallback

    override fun onConnected() {
        // The auth-token handler reports a second connect when its WebSocket opens later.
        if (state == CardlinkState.CONNECTING_TO_CARDLINK_SERVER) {
            updateState(CardlinkState.CONNECTED_TO_CARDLINK_SERVER)
        }
    }

    /**
     * Text messages are only written to the debug log and change no state.
     */
    override fun onTextMessage(message: String) {
        Log.d(tag, "Text message: $message")
    }

    override fun onConnectionFailed(error: WebSocketError, message: String, throwable: Throwable?) {
        // Every WebSocket failure becomes FAILED_TO_CONNECT_TO_CARDLINK_SERVER, with the
        // WebSocketError in the message text; the throwable is not passed on.
        onError(CardlinkError.FAILED_TO_CONNECT_TO_CARDLINK_SERVER, "$error: $message", CardlinkAction.INITIALIZE)
    }

    override fun onSendApduMessage(apdu: ByteArray, correlationId: String) {
        // This is the server-to-card half of the relay. CommandApdu.fromBytes parses the bytes,
        // and the correlation id travels with the command until onApduResponse returns it.
        cardCommunicationHandler?.sendCommandApduAsync(CommandApdu.fromBytes(apdu), correlationId)
    }

    override fun onPrescriptionTokens(tokens: String) {
        // The FETCHED_PRESCRIPTIONS state and its 100 progress are queued before the tokens, so
        // the callback gets the state before the data.
        onPrescriptionsArrived()
        callbackChannel?.trySend(CardlinkInternalPrescriptionTokensCallback(tokens))
    }

    override fun onPrescriptionBundles(bundles: List<String>) {
        // Same order as for tokens. When both tokens and bundles arrive, only the first of them
        // moves the state.
        onPrescriptionsArrived()
        callbackChannel?.trySend(CardlinkInternalPrescriptionBundlesCallback(bundles))
    }

    /** Tokens or bundles: the timeout ends and the state moves to FETCHED_PRESCRIPTIONS once. */
    private fun onPrescriptionsArrived() {
        prescriptionTimeoutJob?.cancel()
        prescriptionTimeoutJob = null
        if (state != CardlinkState.FETCHED_PRESCRIPTIONS) updateState(CardlinkState.FETCHED_PRESCRIPTIONS)
    }

    override fun onSmsTokenVerification(result: String) {
        // "SUCCESS" moves on and "EXPIRED" asks for a new INITIALIZE. Any other string lets the
        // user try VERIFY_SMS_TOKEN again, with the result in the message.
        when (result) {
            "SUCCESS" -> updateState(CardlinkState.VERIFIED_SMS_TOKEN)
            "EXPIRED" -> onError(CardlinkError.SMS_TOKEN_EXPIRED, "SMS token expired", CardlinkAction.INITIALIZE)
            else -> onError(
                CardlinkError.SMS_TOKEN_VERIFICATION_FAILED,
                "SMS token verification: $result",
                CardlinkAction.VERIFY_SMS_TOKEN
            )
        }
    }

    override fun onSessionCreated(sessionId: String) {
        // Only logged. createRegisterEgkPayload reads the session id from the server handler
        // instead.
        Log.d(tag, "Session created: $sessionId")
    }

    override fun onGenericErrorMessage(message: String?, stacktrace: String?) {
        // A null message falls back to a fixed text, and the stack trace is dropped.
        onError(CardlinkError.GENERAL_ERROR, message ?: "Cardlink server error", CardlinkAction.START_SCAN)
    }

    override fun onTaskListErrorMessage(
        cardSessionId: String?,
        status: Int?,
        tistatus: String?,
        rootcause: String?,
        errormessage: String?
    ) {
        // Any of the five fields may be null; a null field shows as "null" in the message.
        onError(
            CardlinkError.GENERAL_ERROR,
            "Task list error $status $tistatus: $errormessage ($rootcause)",
            CardlinkAction.START_SCAN
        )
    }

    override fun onReady() {
        // Only logged; the state does not change.
        Log.d(tag, "Cardlink server ready")
    }

    override fun onRequestSmsTokenFailed(message: String) {
        // A failed SMS request asks for a new INITIALIZE. A failed verification, handled below,
        // lets the user retry VERIFY_SMS_TOKEN.
        onError(
            CardlinkError.FAILED_TO_CONNECT_TO_CARDLINK_SERVER,
            "Requesting SMS token failed: $message",
            CardlinkAction.INITIALIZE
        )
    }

    override fun onVerifySmsTokenFailed(message: String) {
        onError(
            CardlinkError.SMS_TOKEN_VERIFICATION_FAILED,
            "Verifying SMS token failed: $message",
            CardlinkAction.VERIFY_SMS_TOKEN
        )
    }

    override fun onDisconnected() {
        // Not after shutdown, nor once the prescriptions are in.
        if (state != CardlinkState.UNINITIALIZED && state != CardlinkState.FETCHED_PRESCRIPTIONS) {
            // Every other state, ERROR included, reports the disconnect as an error.
            onError(
                CardlinkError.DISCONNECTED_FROM_CARDLINK_SERVER,
                "Disconnected from Cardlink server",
                CardlinkAction.INITIALIZE
            )
        }
    }

    // ICardCommunicationCallback

    override fun onCardDetected() {
        // No state check here: detecting a card in any state sets CARD_DETECTED, which is where
        // the range checked by onCardRemoved starts.
        updateState(CardlinkState.CARD_DETECTED)
    }

    override fun onCardRemoved() {
        // The card is needed until the server's APDU exchange with it is complete.
        if (state in CardlinkState.CARD_DETECTED..CardlinkState.AUTHENTICATING_WITH_TI_CONNECTOR) {
            // Removing the card before detection or after the APDU exchange does not raise an
            // error.
            onError(CardlinkError.CARD_REMOVED, "Card removed", CardlinkAction.START_SCAN)
        }
    }

    override fun onAuthenticationFailed() {
        // The card rejected the CAN given to startScan, so the next step is START_SCAN with
        // another CAN.
        onError(CardlinkError.WRONG_CAN, "Wrong CAN", CardlinkAction.START_SCAN)
    }

    override fun onTrustedChannelEstablished() {
        updateState(CardlinkState.TRUSTED_CHANNEL_ESTABLISHED)
        // The fully qualified name calls the package-level function; an unqualified call would
        // resolve to this override and call it again.
        de.sellero.health.service.cardlink.sdk.onTrustedChannelEstablished()
    }

    override fun onTrustedChannelFailed() {
        onError(
            CardlinkError.FAILED_TO_ESTABLISH_TRUSTED_CHANNEL,
            "Failed to establish trusted channel",
            CardlinkAction.START_SCAN
        )
    }

    override fun onApduExchangeCompleted() {
        updateState(CardlinkState.FETCHING_PRESCRIPTIONS)
        // The job is stored so that onPrescriptionsArrived and shutdown can cancel it.
        prescriptionTimeoutJob = CoroutineScope(Dispatchers.Default).launch { cardlinkApduExchangeTimeout() }
    }

    override fun onNotHealthCard() {
        onError(CardlinkError.NOT_HEALTH_CARD, "Card is not a health card", CardlinkAction.START_SCAN)
    }

    override fun onApduResponse(response: IResponseApdu, correlationId: String) {
        // This is the card-to-server half of the relay. It uses the lateinit server handler, so it
        // needs initialize first.
        cardlinkServerCommunicationHandler.sendApduResponse(response, correlationId)
    }

    override fun onCardIOError() {
        // NONE: no call is named as the next step after a card I/O error.
        onError(CardlinkError.CARD_IO_ERROR, "Card I/O error", CardlinkAction.NONE)
    }
}
