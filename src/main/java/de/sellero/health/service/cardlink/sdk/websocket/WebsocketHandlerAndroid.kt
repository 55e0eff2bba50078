/*
 * Builds a Ktor HttpClient on the OkHttp engine with WebSocket support, set up by credentials
 * type: a keystore initializes CertService first and gives OkHttp the TLS socket factory and trust
 * manager from SslSettings, while an auth token is sent as a bearer token.
 */
package de.sellero.health.service.cardlink.sdk.websocket

import de.sellero.health.service.cardlink.sdk.Credentials
import de.sellero.health.service.cardlink.sdk.CredentialsType
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.plugins.websocket.WebSockets

fun createHttpClient(credentials: Credentials): HttpClient {
    if (credentials.credentialsType == CredentialsType.KEYSTORE) {
        // For KEYSTORE, keystore and keystorePassword must be non-null, or the !! throws a
        // NullPointerException.
        CertService.initialize(credentials.keystore!!, credentials.keystorePassword!!)
    }
    return HttpClient(OkHttp) {
        install(WebSockets)
        if (credentials.credentialsType == CredentialsType.AUTH_TOKEN) {
            install(Auth) {
                bearer {
                    loadTokens {
                        // authToken must be set for AUTH_TOKEN; the refresh token is left empty.
                        BearerTokens(credentials.authToken!!, "")
                    }
                }
            }
        }

        engine {
            config {
                // Other credentials types keep OkHttp's default TLS settings.
                if (credentials.credentialsType == CredentialsType.KEYSTORE) {
                    sslSocketFactory(
                        SslSettings.getSSLContext().socketFactory,
                        SslSettings.getTrustManager()
                    )
                }
            }
        }
    }
}
