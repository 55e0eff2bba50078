/*
 * Answers two boolean queries from React Native about the device: whether the secure navigation
 * setting equals "2", and whether the current configuration is in night mode. Each method resolves
 * its result, or rejects with any exception that is thrown.
 */
package com.telbero.android.app10671.Modules.AndroidNavigationBarModule

import android.content.res.Configuration
import android.provider.Settings
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class AndroidNavigationBarModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * JavaScript finds the module by this exact string, so renaming it breaks callers.
     */
    override fun getName(): String {
        return "AndroidNavigationBarModule"
    }

    // Expose native methods to JavaScript
    @ReactMethod
    fun isGestureNavigationActive(promise: Promise) {
        try {
            // getString returns null when the key is absent, so the comparison below then gives
            // false instead of throwing.
            val navigationMode = Settings.Secure.getString(
                reactApplicationContext.contentResolver,
                "navigation_mode"
            )
            // Navigation mode "2" indicates gesture navigation
            val isGestureNavigation = navigationMode == "2"
            promise.resolve(isGestureNavigation)
        } catch (e: Exception) {
            promise.reject(e)
        }
    }

    @ReactMethod
    fun isDarkModeActive(promise: Promise) {
        try {
            // Infix and binds tighter than ==, so the night bits are masked first; for example, a
            // uiMode of 0x21 masks to 0x20, which equals UI_MODE_NIGHT_YES.
            val isDarkMode = reactApplicationContext.resources.configuration.uiMode and
                    Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
            promise.resolve(isDarkMode)
        } catch (e: Exception) {
            promise.reject(e)
        }
    }
}
