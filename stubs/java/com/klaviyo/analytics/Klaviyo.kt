// Stand-in for the Klaviyo SDK entry point (an object; Java calls Klaviyo.INSTANCE): records the API key,
// push token and push intents it is given.
package com.klaviyo.analytics

import android.app.Application
import android.content.Intent

object Klaviyo {
    /** Set by initialize; null until it is called. */
    @JvmField var apiKey: String? = null
    /** The last push token given; null until one is. */
    @JvmField var pushToken: String? = null
    /** The last intent given to handlePush; null until one is. */
    @JvmField var pushIntent: Intent? = null

    fun initialize(apiKey: String, application: Application) {
        this.apiKey = apiKey
        println("[Klaviyo] initialize $apiKey")
    }

    fun setPushToken(token: String) {
        pushToken = token
        println("[Klaviyo] push token $token")
    }

    fun handlePush(intent: Intent?) {
        pushIntent = intent
        println("[Klaviyo] handle push $intent")
    }
}
