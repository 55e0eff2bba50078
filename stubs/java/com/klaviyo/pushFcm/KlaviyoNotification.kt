// Stand-in for Klaviyo's push notification: displayNotification records and prints the message shown.
package com.klaviyo.pushFcm

import android.content.Context
import com.google.firebase.messaging.RemoteMessage

class KlaviyoNotification(private val message: RemoteMessage) {
    fun displayNotification(context: Context) {
        lastDisplayed = message
        println("[Klaviyo] display notification ${message.data}")
    }

    companion object {
        /** The last message displayed; null until one is. */
        @JvmField
        var lastDisplayed: RemoteMessage? = null
    }
}
