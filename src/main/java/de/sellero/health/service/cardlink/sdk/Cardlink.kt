package de.sellero.health.service.cardlink.sdk

import android.app.Activity
import android.content.Context
import android.nfc.NfcAdapter
import android.nfc.NfcManager
import android.os.Handler
import android.os.Looper

/**
 * Main interface to Cardlink API, will be used by end-user after importing AAR archive into other
 * Android apps.
 */
object Cardlink : ICardlinkCallback {

    /**
     * Created in initialize; any callback reaching this object before initialize throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var handler: Handler

    private lateinit var callback: ICardlinkCallback

    /**
     * Kept only between startScan and shutdown; holding it longer would keep a destroyed activity
     * in memory.
     */
    internal var activity: Activity? = null
        private set

    /**
     * Allows to enable or disable Cardlink debug mode.
     */
    @JvmStatic
    var debug: Boolean
        get() = Log.debug
        set(value) {
            Log.debug = value
        }

    /**
     * Allows to enable or disable Cardlink SMS mode.
     */
    @JvmStatic
    var smsEnabled: Boolean
        get() = CardlinkInternal.smsEnabled
        set(value) {
            CardlinkInternal.smsEnabled = value
        }

    /**
     * Defines minimum log level
     */
    @JvmStatic
    var logLevel: LogLevel
        get() = Log.logLevel
        set(value) {
            Log.logLevel = value
        }

    /**
     * Returns the current state of Cardlink SDK. Can be used for example to update UI with current
     * state of the SDK.
     */
    @JvmStatic
    val state: CardlinkState
        get() = CardlinkInternal.state

    /**
     * Used to initialize Cardlink SDK with the given keystore and its password. Results and
     * errors are reported through [callback] on the main thread.
     */
    @JvmStatic
    fun initialize(
        cardlinkServerUrl: String,
        callback: ICardlinkCallback,
        keystore: String,
        keystorePassword: String
    ) {
        // Callback and handler are set before CardlinkInternal.initialize so results it reports at
        // once can already be posted.
        this.callback = callback
        handler = Handler(Looper.getMainLooper())

        // Passes this object rather than the caller's callback, so every internal report is moved
        // onto the main thread first.
        CardlinkInternal.initialize(cardlinkServerUrl, this, keystore, keystorePassword)
    }

    /**
     * Used to initialize Cardlink SDK with a valid auth token. Results and errors are reported
     * through [callback] on the main thread.
     */
    @JvmStatic
    fun initialize(cardlinkServerUrl: String, callback: ICardlinkCallback, authToken: String) {
        this.callback = callback
        handler = Handler(Looper.getMainLooper())

        CardlinkInternal.initialize(cardlinkServerUrl, this, authToken)
    }

    /**
     * Manually request SMS verification token for [phoneNumber] using [smsTextTemplate] and the
     * sender ID [smsSenderId]. [smsTextReassignmentTemplate] is the template for reassignment.
     */
    @JvmStatic
    fun requestSmsToken(
        phoneNumber: String,
        smsSenderId: String,
        smsTextTemplate: String,
        smsTextReassignmentTemplate: String
    ) =
        CardlinkInternal.requestSmsToken(
            phoneNumber,
            smsSenderId,
            smsTextTemplate,
            smsTextReassignmentTemplate
        )

    /**
     * Manually verify the SMS verification [smsToken] received by SMS.
     */
    @JvmStatic
    fun verifySmsToken(smsToken: String) = CardlinkInternal.verifySmsToken(smsToken)

    /**
     * Checks that NFC is available and enabled, then starts scanning for a health card using the
     * provided [can]. Errors are reported through [ICardlinkCallback.onError].
     */
    @JvmStatic
    fun startScan(can: String, activity: Activity) {
        // Stored before the NFC checks, so it is set even when the scan is refused.
        this.activity = activity
        val context = activity as Context
        if (isNfcHardwareAvailable(context).not()) {
            // No NFC hardware cannot be fixed by retrying, hence the SHUTDOWN action instead of
            // START_SCAN.
            onError(
                CardlinkError.NFC_HARDWARE_NOT_SUPPORTED,
                "Device does not support NFC", CardlinkAction.SHUTDOWN
            )
            return
        }

        if (isNfcEnabled(context).not()) {
            // NFC can be switched on by the user, so the expected action is to start the scan
            // again.
            onError(
                CardlinkError.NFC_NOT_ENABLED,
                "NFC is not enabled, please enable NFC in Android settings", CardlinkAction.START_SCAN
            )
            return
        }

        // Reached only when an NFC adapter exists and is enabled.
        CardlinkInternal.startScan(can)
    }

    /**
     * Stops scanning
     */
    @JvmStatic
    fun stopScan() {
        CardlinkInternal.stopScan()
    }

    /**
     * Shuts down Cardlink SDK and releases the stored activity.
     */
    @JvmStatic
    fun shutdown() {
        CardlinkInternal.shutdown()
        // Cleared after the internal shutdown so the activity is still available while shutting
        // down.
        activity = null
    }

    /**
     * Helper method for checking if NFC hardware is available on the device
     */
    @JvmStatic
    fun isNfcHardwareAvailable(context: Context): Boolean {
        val nfcManager = context.getSystemService(Context.NFC_SERVICE) as NfcManager
        val adapter = nfcManager.defaultAdapter
        // A null default adapter means the device has no NFC hardware.
        return adapter != null
    }

    /**
     * Helper method for checking if NFC is turned on
     */
    @JvmStatic
    fun isNfcEnabled(context: Context): Boolean {
        val nfcManager = context.getSystemService(Context.NFC_SERVICE) as NfcManager
        val adapter: NfcAdapter? = nfcManager.defaultAdapter
        // isEnabled is read only when an adapter exists; a missing adapter counts as disabled.
        return adapter != null && adapter.isEnabled
    }

    /**
     * State changed callback called by Cardlink SDK to inform user about changes that have
     * occurred in the SDK
     */
    override fun onStateChanged(state: CardlinkState) {
        // Posting keeps calls in the order they were made and runs them on the main thread,
        // whatever thread reported them.
        handler.post {
            callback.onStateChanged(state)
        }
    }

    /**
     * Callback called by Cardlink SDK within communication process to update progress status
     */
    override fun onProgressUpdate(progress: Int) {
        handler.post {
            callback.onProgressUpdate(progress)
        }
    }

    /**
     * Callback called by Cardlink SDK which gives the prescription tokens
     */
    override fun onPrescriptionTokens(tokens: String) {
        handler.post {
            callback.onPrescriptionTokens(tokens)
        }
    }

    /**
     * Callback called by Cardlink SDK which gives a list of prescription bundles
     */
    override fun onPrescriptionBundles(bundles: List<String>) {
        handler.post {
            callback.onPrescriptionBundles(bundles)
        }
    }

    /**
     * Also used by startScan itself, so NFC check errors reach the caller through the same
     * main-thread path.
     */
    override fun onError(error: CardlinkError, message: String, expectedAction: CardlinkAction) {
        handler.post {
            callback.onError(error, message, expectedAction)
        }
    }
}
