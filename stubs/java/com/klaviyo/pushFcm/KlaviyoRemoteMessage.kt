// Stand-in for Klaviyo's push message check (an object; Java calls KlaviyoRemoteMessage.INSTANCE):
// a message is Klaviyo's when its data has the "_k" key.
package com.klaviyo.pushFcm

import com.google.firebase.messaging.RemoteMessage

object KlaviyoRemoteMessage {
    fun isKlaviyoMessage(remoteMessage: RemoteMessage): Boolean = remoteMessage.data.containsKey("_k")
}
