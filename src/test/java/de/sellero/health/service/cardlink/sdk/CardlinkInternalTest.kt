/*
 * Runs CardlinkInternal through a whole session and through every error report, with the test
 * making the calls the server would make. A recorder callback stores each state name, the token
 * and bundle reports and "error -> action" strings, plus every progress value. connect starts a
 * session against port 1 and swaps in a handler with a fixed session id. await idles the main
 * looper while it waits, so reports posted there get through. tearDown shuts the SDK down, removes
 * the card and sets smsEnabled back to true, because it lives on a shared object.
 */
package de.sellero.health.service.cardlink.sdk

import android.app.Activity
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Looper
import de.dranovia.ti.cardreader.provider.nfc.entities.FolderCard
import de.sellero.health.service.cardlink.sdk.CardlinkAction.*
import de.sellero.health.service.cardlink.sdk.CardlinkError.*
import de.sellero.health.service.cardlink.sdk.CardlinkState.*
import de.sellero.health.service.cardlink.sdk.websocket.WebSocketError
import io.ktor.util.encodeBase64
import io.ktor.util.hex
import java.io.File
import java.util.Collections
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CardlinkInternalTest {

    /**
     * Synchronized because reports come from the card's thread as well as from the main looper.
     */
    private val events: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val progress: MutableList<Int> = Collections.synchronizedList(mutableListOf())
    private val recorder = object : ICardlinkCallback {
        override fun onStateChanged(state: CardlinkState) { events += state.name }
        override fun onPrescriptionTokens(tokens: String) { events += "tokens $tokens" }
        override fun onPrescriptionBundles(bundles: List<String>) { events += "bundles $bundles" }
        // The parameter named progress hides the field, so the field is reached through
        // this@CardlinkInternalTest.
        override fun onProgressUpdate(progress: Int) { this@CardlinkInternalTest.progress += progress }
        override fun onError(error: CardlinkError, message: String, expectedAction: CardlinkAction) {
            events += "$error -> $expectedAction"
        }
    }
    private lateinit var activity: Activity
    private lateinit var adapter: NfcAdapter

    @Before
    fun setUp() {
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        adapter = NfcAdapter.getDefaultAdapter(activity)
        shadowOf(adapter).setEnabled(true)
    }

    @After
    fun tearDown() {
        Cardlink.shutdown()
        FolderCard.remove()
        CardlinkInternal.smsEnabled = true
    }

    /**
     * Each round idles the main looper before checking the 10 s deadline; on timeout, check throws
     * with the events so far.
     */
    private fun await(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "timed out waiting for $what: $events" }
            Thread.sleep(10)
        }
    }

    /** The auth-token variant connects without a request; its server handler is then swapped for one that sends nothing. */
    private fun connect(callback: ICardlinkCallback) {
        // Nothing listens on port 1, so the real handler sends nothing; it is closed before the
        // swap so that only one handler is left.
        CardlinkInternal.initialize("https://localhost:1/", callback, "token")
        CardlinkInternal.cardlinkServerCommunicationHandler.close()
        CardlinkInternal.cardlinkServerCommunicationHandler = CardlinkServerCommunicationHandler(
            "wss://localhost:1/", CardlinkInternal, Credentials.withAuthToken("token")
        ).apply { sessionId = "session-1" }
    }

    @Test
    fun flowFollowsTheStateOrderFromConnectToPrescriptions() {
        connect(recorder)
        // smsEnabled false makes requestSmsToken take the bypass path.
        CardlinkInternal.smsEnabled = false
        CardlinkInternal.requestSmsToken("+49 1", "sender", "code {}", "again {}")
        // the bypass sets the state before it sends the report, so wait for the report itself
        await("the SMS bypass") { events.lastOrNull() == VERIFYING_SMS_TOKEN.name }
        // The test gives the server's verification answer itself.
        CardlinkInternal.onSmsTokenVerification("SUCCESS")

        Cardlink.startScan("123123", activity)
        await("reader mode") { shadowOf(adapter).isInReaderMode }
        // Once the dispatch returns, the card has been read and the state has reached
        // AUTHENTICATING_WITH_TI_CONNECTOR.
        shadowOf(adapter).dispatchTagDiscovered(FolderCard.hold(File("stubs/cards/sample")))
        assertEquals(AUTHENTICATING_WITH_TI_CONNECTOR, CardlinkInternal.state)
        // The payload is built from data read at the scan, with the GDO as base64 of the card's
        // EF.GDO file.
        val payload = CardlinkInternal.createRegisterEgkPayload()!!
        assertEquals("session-1", payload.cardSessionId)
        assertEquals(File("stubs/cards/sample/EF.GDO").readBytes().encodeBase64(), payload.gdo)
        // SHA-256 over VB "20240101" and street "Musterstraße" (ISO-8859-15), 5 bytes, top bit cleared
        assertEquals("SEKhZlk=", payload.hashCheckData.hcv)

        // The message id "apdu-1" goes with a 32-byte body of 0x11 bytes between the header and
        // the trailing byte.
        CardlinkInternal.onSendApduMessage(hex("0088000020" + "11".repeat(32) + "00"), "apdu-1")
        // the card's thread reports FETCHING_PRESCRIPTIONS first, then sets the timeout job
        await("the prescription timeout") { CardlinkInternal.prescriptionTimeoutJob != null }
        CardlinkInternal.onPrescriptionTokens("<Bundle/>")
        CardlinkInternal.onPrescriptionBundles(listOf("rx1"))
        // After the bundles report the timeout job is null, so the wait for prescriptions ends.
        assertNull(CardlinkInternal.prescriptionTimeoutJob)
        CardlinkInternal.shutdown()

        await("the last report") { events.lastOrNull() == "UNINITIALIZED" }
        // The 14 states come in order, then the token and bundle reports, and only then
        // UNINITIALIZED from the shutdown.
        assertEquals(
            listOf(
                CONNECTING_TO_CARDLINK_SERVER, CONNECTED_TO_CARDLINK_SERVER, REQUESTING_SMS_TOKEN,
                WAITING_FOR_SMS_TOKEN, VERIFYING_SMS_TOKEN, VERIFIED_SMS_TOKEN, WAITING_FOR_CARD, CARD_DETECTED,
                TRUSTED_CHANNEL_ESTABLISHED, READING_INITIAL_CARD_DATA, SENDING_INITIAL_CARD_DATA_TO_CARDLINK,
                AUTHENTICATING_WITH_TI_CONNECTOR, FETCHING_PRESCRIPTIONS, FETCHED_PRESCRIPTIONS
            ).map { it.name } + listOf("tokens <Bundle/>", "bundles [rx1]", "UNINITIALIZED"),
            events
        )
        // The values equal k*100/7 with integer division for k = 0 to 7; for example 200/7 gives
        // 28, not 29.
        assertEquals(listOf(0, 14, 28, 42, 57, 71, 85, 100), progress)
    }

    @Test
    fun everyErrorReachesOnErrorWithItsExpectedAction() {
        // through Cardlink, so the reports reach the integrator's callback on the main thread
        Cardlink.initialize("https://localhost:1/", recorder, "token")
        // With NFC off the first scan fails as NFC_NOT_ENABLED; with NFC back on, the CAN with a
        // letter fails as INVALID_CAN.
        shadowOf(adapter).setEnabled(false)
        Cardlink.startScan("123123", activity)
        shadowOf(adapter).setEnabled(true)
        Cardlink.startScan("12a456", activity)
        with(CardlinkInternal) {
            onAuthenticationFailed()
            onNotHealthCard()
            onTrustedChannelFailed()
            // The state is set to CARD_DETECTED first, so the removal that follows counts as
            // CARD_REMOVED.
            updateState(CARD_DETECTED)
            onCardRemoved()
            onCardIOError()
            // Both a "FAILED" answer and a failed verify request report
            // SMS_TOKEN_VERIFICATION_FAILED.
            onSmsTokenVerification("FAILED")
            onVerifySmsTokenFailed("500")
            onSmsTokenVerification("EXPIRED")
            // A refused connection and a failed SMS request both report
            // FAILED_TO_CONNECT_TO_CARDLINK_SERVER.
            onConnectionFailed(WebSocketError.CONNECTION_REFUSED, "refused", null)
            onRequestSmsTokenFailed("refused")
            onDisconnected()
            // A generic error message and a task-list error both end as GENERAL_ERROR with
            // START_SCAN.
            onGenericErrorMessage("boom", null)
            onTaskListErrorMessage("session-1", 500, "TI", "cause", "no tasks")
            // once the card's part is done, taking it away or a closing server is no error
            updateState(FETCHED_PRESCRIPTIONS)
            // After FETCHED_PRESCRIPTIONS these two calls add no entries, so the error list ends
            // with the two GENERAL_ERROR entries.
            onCardRemoved()
            onDisconnected()
        }
        // The last report is the FETCHED_PRESCRIPTIONS state, so once it has arrived every earlier
        // report has too.
        await("all reports") { events.lastOrNull() == "FETCHED_PRESCRIPTIONS" }
        // Only strings with "->" are errors; there are 15 of them, and the count below finds 14
        // with ERROR directly in front.
        assertEquals(
            listOf(
                "NFC_NOT_ENABLED -> START_SCAN", "INVALID_CAN -> START_SCAN", "WRONG_CAN -> START_SCAN",
                "NOT_HEALTH_CARD -> START_SCAN", "FAILED_TO_ESTABLISH_TRUSTED_CHANNEL -> START_SCAN",
                "CARD_REMOVED -> START_SCAN", "CARD_IO_ERROR -> NONE",
                "SMS_TOKEN_VERIFICATION_FAILED -> VERIFY_SMS_TOKEN", "SMS_TOKEN_VERIFICATION_FAILED -> VERIFY_SMS_TOKEN",
                "SMS_TOKEN_EXPIRED -> INITIALIZE", "FAILED_TO_CONNECT_TO_CARDLINK_SERVER -> INITIALIZE",
                "FAILED_TO_CONNECT_TO_CARDLINK_SERVER -> INITIALIZE", "DISCONNECTED_FROM_CARDLINK_SERVER -> INITIALIZE",
                "GENERAL_ERROR -> START_SCAN", "GENERAL_ERROR -> START_SCAN"
            ),
            events.filter { "->" in it }
        )
        // each error of the SDK's flow comes with the ERROR state just before it
        assertEquals(14, events.zipWithNext().count { (before, error) -> before == "ERROR" && "->" in error })
    }
}
