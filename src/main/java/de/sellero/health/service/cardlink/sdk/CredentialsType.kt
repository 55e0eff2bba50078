package de.sellero.health.service.cardlink.sdk

/**
 * CardLink Authentication
 */
enum class CredentialsType {

    /**
     * CardLink authentication with keystore and keystore password
     */
    KEYSTORE,

    /**
     * CardLink authentication with auth token as string
     */
    AUTH_TOKEN,

    /**
     * CardLink authentication only with api-key
     */
    API_KEY
}
