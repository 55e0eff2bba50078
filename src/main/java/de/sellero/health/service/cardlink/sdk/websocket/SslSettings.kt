package de.sellero.health.service.cardlink.sdk.websocket

import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * TLS/SSL configuration for WebSocket connections using Client Certificate Authentication (mTLS).
 *
 * This object provides methods to configure the SSL context with client certificates for mutual
 * TLS authentication and custom trust management for server certificate validation.
 */
object SslSettings {

  /**
   * Creates and configures an SSL context for client certificate authentication.
   *
   * This method sets up mutual TLS (mTLS) by loading the client certificate provided by
   * [CertService] into a KeyStore, and configures the custom [MyTrustManager].
   *
   * The configuration process:
   * 1. Loads the PKCS12 keystore containing the client certificate
   * 2. Initializes a KeyManagerFactory with the client certificate
   * 3. Initializes a TrustManagerFactory with the client keystore
   * 4. Sets up the custom MyTrustManager as trust manager
   *
   * @return Configured SSLContext with client certificate authentication and custom trust
   *   management
   */
  fun getSSLContext(): SSLContext {
    val clientKeyStore = CertService.getCert()
    val clientKeyStorePassword = CertService.certPassword
    // The keystore bytes must be PKCS12; load throws if the data or password does not match.
    val keyStore = KeyStore.getInstance("PKCS12")
    println("loading PKCS12 keystore with client-cert")
    // The same password opens the store here and unlocks the private key below, so both must be
    // the one given to CertService.initialize.
    keyStore.load(clientKeyStore,clientKeyStorePassword.toCharArray())

    val kmf = KeyManagerFactory.getInstance("X509")
    kmf.init(keyStore,clientKeyStorePassword.toCharArray())

    val sslContext = SSLContext.getInstance("TLS")

    val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    tmf.init(keyStore)
    // Server certificates are judged by MyTrustManager alone.
    val trustManagers = arrayOf<TrustManager>(MyTrustManager())
    // A null SecureRandom lets the provider pick its default source.
    sslContext.init(kmf.keyManagers, trustManagers, null)
    return sslContext
  }

  /**
   * Creates and returns a custom X509TrustManager implementation for server certificate validation.
   *
   * This method loads the client certificate provided by [CertService], initializes the
   * KeyManagerFactory, and creates a custom TrustManager.
   *
   * @return A new MyTrustManager instance
   */
  fun getTrustManager(): X509TrustManager {
    // Loading the keystore makes this call throw, like getSSLContext, when the keystore or
    // password is wrong.
    val clientKeyStore = CertService.getCert()
    val clientKeyStorePassword = CertService.certPassword
    val keyStore = KeyStore.getInstance("PKCS12")
    keyStore.load(clientKeyStore,clientKeyStorePassword.toCharArray())

    val kmf = KeyManagerFactory.getInstance("X509")
    kmf.init(keyStore,clientKeyStorePassword.toCharArray())

    val sslContext = SSLContext.getInstance("TLS")

    val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    tmf.init(keyStore)

    sslContext.init(kmf.keyManagers, tmf.trustManagers, null)

    return MyTrustManager()
  }
}
