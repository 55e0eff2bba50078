/*
 * Bridges the Cardlink SDK to React Native, where JavaScript sets SDK-wide flags, requests and
 * verifies an SMS token, and starts and stops an NFC card scan. initializeCardLinkSession
 * registers the callback that sends every event and records the latest state name, which
 * getCurrentState reads back. Until that callback is registered, no event is sent and the stored
 * state is the empty string. Most methods resolve true once their SDK call returns, and the
 * wrapped ones reject with any exception it throws.
 */
package com.telbero.android.app10671.Modules.SharpmindCardLinkModule

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import de.sellero.health.service.cardlink.sdk.Cardlink
import de.sellero.health.service.cardlink.sdk.CardlinkAction
import de.sellero.health.service.cardlink.sdk.CardlinkError
import de.sellero.health.service.cardlink.sdk.CardlinkState
import de.sellero.health.service.cardlink.sdk.ICardlinkCallback
import de.sellero.health.service.cardlink.sdk.LogLevel

class SharpmindCardLinkModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

        /**
         * Runs on every module construction and resets the flags to debug off and SMS on, so
         * earlier setSettings values do not carry over to a new instance.
         */
        init {
            Cardlink.debug = false
            Cardlink.smsEnabled = true
        }

    /**
     * Changed only by addListener and removeListeners, and read only for log output.
     */
    private var listenerCount = 0
    /**
     * Name of the last CardlinkState passed to onStateChanged, and empty before the first one.
     */
    private var currentState: String = ""

    override fun getName(): String {
        return "SharpmindCardLinkModule"
    }

    // Helper method to send events to JavaScript
    private fun sendEvent(
        reactContext: ReactContext,
        eventName: String,
        params: WritableMap?
    ) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }


    @ReactMethod
    fun setSettings(settings: ReadableMap, promise: Promise) {
        try {
            // Each key is optional, and its setting is left unchanged when the key is absent; a
            // value of the wrong type makes getBoolean throw, and the catch turns that into a
            // rejection.
            if (settings.hasKey("smsEnabled")) {
                Cardlink.smsEnabled = settings.getBoolean("smsEnabled")
            }
            if (settings.hasKey("debug")) {
                Cardlink.debug = settings.getBoolean("debug")
            }
            // The level applies only when the same call also sets debug to true, so {logLevel:
            // "info"} alone changes nothing; a level string that no branch matches is ignored.
            if (settings.hasKey("logLevel") && settings.hasKey("debug") && settings.getBoolean("debug")) {
                when (settings.getString("logLevel")) {
                    "debug" -> Cardlink.logLevel = LogLevel.DEBUG
                    "info" -> Cardlink.logLevel = LogLevel.INFO
                    "warning" -> Cardlink.logLevel = LogLevel.WARNING
                    "error" -> Cardlink.logLevel = LogLevel.ERROR
                }
            }
            promise.resolve(true)
        } catch (e: Throwable) {
            promise.reject(e)
        }
    }


    @ReactMethod
    fun addListener(eventName: String) {
        // React Native's event emitter calls this, and the count is only logged.
        listenerCount++
        Log.d("CardLinkModule", "listenerCount updated to: $listenerCount")
    }

    @ReactMethod
    fun removeListeners(count: Int) {
        listenerCount -= count
        Log.d("CardLinkModule", "listenerCount reduced to: $listenerCount")
    }

    @ReactMethod
    fun isNfcHardwareAvailable(promise: Promise) {
        val isAvailable = Cardlink.isNfcHardwareAvailable(reactApplicationContext)
        promise.resolve(isAvailable)
    }

    @ReactMethod
    fun isNfcEnabled(promise: Promise) {
        val isEnabled = Cardlink.isNfcEnabled(reactApplicationContext)
        Log.d("CardLinkModule", "Is NFC enabled: $isEnabled")
        promise.resolve(isEnabled)
    }

    // SMSTOKEN methods
    @ReactMethod
    fun requestSmsToken(
        phoneNumber: String,
        smsSenderId: String,
        smsTextTemplate: String,
        smsTextReassignmentTemplate: String,
        promise: Promise
    ) {
        Log.d("CardLinkModule", "requestSmsToken")
        try {
            // True here carries no SDK result and only means the request call returned without
            // throwing.
            Cardlink.requestSmsToken(
                phoneNumber,
                smsSenderId,
                smsTextTemplate,
                smsTextReassignmentTemplate
            )
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject(e)
        }
    }

    @ReactMethod
    fun verifySmsToken(smsToken: String, promise: Promise) {
        try {
            Cardlink.verifySmsToken(smsToken)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject(e)
        }
    }

    @ReactMethod
    fun startScan(can: String, promise: Promise) {
        // The scan needs the current Activity; when none is attached, the promise rejects before
        // the SDK is called.
        val activity = reactApplicationContext.currentActivity
        if (activity == null) {
            promise.reject(Exception("No Activity available"))
            return
        }
        try {
            // The promise resolves as soon as startScan returns, and anything the SDK reports
            // afterwards reaches JavaScript only as events from the callback registered in
            // initializeCardLinkSession.
            Cardlink.startScan(can, activity) // Pass the Activity as a parameter
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject(e)
        }
    }

    @ReactMethod
    fun shutdown(promise: Promise) {
        // currentState is not reset here; it changes only when onStateChanged fires again.
        Cardlink.shutdown()
        promise.resolve(true)
    }

    @ReactMethod
    fun updateNfcMessage(message: String) {
        // Not supported; the message is ignored
    }


    @ReactMethod
    fun stopScan(promise: Promise) {
        Cardlink.stopScan()
        promise.resolve(true)
    }

    @ReactMethod
    fun getCurrentState(promise: Promise) {
        // Returns the cached name instead of querying the SDK, so the result reflects the latest
        // onStateChanged call, or "" before any.
        promise.resolve(currentState)
    }

    @ReactMethod
    fun initializeCardLinkSession(cardLinkServerUrl: String, authToken: String, promise: Promise) {
        Log.d("CardLinkModule", "Initialize Card Link Module")
        try {
            // authToken is passed after the callback; the promise only confirms that initialize
            // returned, and later results arrive as the five events below.
            Cardlink.initialize(cardLinkServerUrl, object : ICardlinkCallback {
                override fun onStateChanged(state: CardlinkState) {
                    Log.d("CardLinkModule", "Card Link Module Initialize onStateChanged " + state.name)
                    // The state is stored before the event is emitted, so a JavaScript handler
                    // that calls getCurrentState gets the new name.
                    currentState = state.name
                    sendEvent(reactApplicationContext, "onStateChanged", Arguments.createMap().apply {
                        putString("newState", state.name)
                    })
                }

                override fun onError(
                    error: CardlinkError,
                    message: String,
                    expectedAction: CardlinkAction
                ) {
                    // The error and the expected action are sent as enum names, so JavaScript
                    // matches them as strings.
                    sendEvent(reactApplicationContext, "onError", Arguments.createMap().apply {
                        putString("name", error.name)
                        putString("message", message)
                        putString("expectedAction", expectedAction.name)
                    })
                    Log.d("CardLinkModule", "onError: $message")
                }

                override fun onProgressUpdate(progress: Int) {
                    Log.d("CardLinkModule", "onCardLinkProgressUpdate: $progress")
                    sendEvent(reactApplicationContext, "onProgressUpdate", Arguments.createMap().apply {
                        // Progress is sent as a string, so 45 reaches JavaScript as "45" and must
                        // be parsed before any arithmetic.
                        putString("progressInPercent", progress.toString())
                    })
                }

                override fun onPrescriptionTokens(tokens: String) {
                    Log.d("CardLinkModule", "onPrescriptionTokens received")
                    sendEvent(
                        reactApplicationContext,
                        "onPrescriptionTokens",
                        Arguments.createMap().apply {
                            putString("tokens", tokens)
                        })
                }

                override fun onPrescriptionBundles(bundles: List<String>) {
                    Log.d("CardLinkModule", "onPrescriptionBundles: ${bundles.size} received")
                    sendEvent(
                        reactApplicationContext,
                        "onPrescriptionBundles",
                        Arguments.createMap().apply {
                            // makeNativeArray turns the string list into a bridge array under the
                            // key "bundles", and an empty list gives an empty array.
                            putArray("bundles", Arguments.makeNativeArray(bundles))
                        })
                }
            }, authToken)

            Log.d("CardLinkModule", "Card Link Module initialized")
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject(e)
        }
    }


}
