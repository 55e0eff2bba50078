package de.sellero.health.service.cardlink.sdk

/**
 * CardLink credentials.
 *
 * To get a [Credentials] instance use the static methods [Credentials.withKeystore],
 * [Credentials.withAuthToken], or [Credentials.withApiKey].
 */
data class Credentials private constructor(

    /** The credentials type (keystore, auth-token or api-key).  */
    val credentialsType: CredentialsType
) {

    /**
     * Gets the keystore.
     * Null if [credentialsType] is not [CredentialsType.KEYSTORE].
     */
    var keystore: String? = null
        private set

    /**
     * Gets the keystore password.
     * Null if [credentialsType] is not [CredentialsType.KEYSTORE].
     */
    var keystorePassword: String? = null
        private set

    /**
     * Gets the auth-token. Null if [credentialsType] is not [CredentialsType.AUTH_TOKEN].
     */
    var authToken: String? = null
        private set

    /**
     * Gets the api-key.
     * Null if [credentialsType] is not [CredentialsType.API_KEY].
     */
    var apiKey: String? = null
        private set

    /**
     * Setters are private and fields start null, so fields belonging to another credentials type
     * stay null.
     */
    companion object {

        /**
         * Uses CardLink authentication with keystore and keystore password.
         *
         * @param keystore the CardLink keystore
         * @param keystorePassword The password of the given keystore
         * @return the credentials instance
         */
        @JvmStatic
        fun withKeystore(keystore: String, keystorePassword: String): Credentials {
            // The constructor is private, so these factories are the only way to obtain an
            // instance, and each one fills only the fields of its own type.
            val credentials = Credentials(CredentialsType.KEYSTORE)
            credentials.keystore = keystore
            credentials.keystorePassword = keystorePassword
            return credentials
        }

        /**
         * Uses CardLink authentication with auth-token as string.
         *
         * @param authToken the auth-token
         * @return the credentials instance
         */
        @JvmStatic
        fun withAuthToken(authToken: String): Credentials {
            val credentials = Credentials(CredentialsType.AUTH_TOKEN)
            credentials.authToken = authToken
            return credentials
        }

        /**
         * Uses CardLink authentication only with api-key.
         *
         * @param apiKey the api-key
         * @return the credentials instance
         */
        @JvmStatic
        fun withApiKey(apiKey: String): Credentials {
            val credentials = Credentials(CredentialsType.API_KEY)
            credentials.apiKey = apiKey
            return credentials
        }
    }
}
