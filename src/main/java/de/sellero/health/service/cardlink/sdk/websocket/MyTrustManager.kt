/*
 * Delegates all three X509TrustManager checks to the factory's default-algorithm trust manager,
 * built from the truststore. A chain that the truststore cannot vouch for makes checkServerTrusted
 * throw CertificateException.
 */
package de.sellero.health.service.cardlink.sdk.websocket

import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Validates the Cardlink server's certificate chain against the truststore read by
 * [CertService.getTrustStore] (JKS, password [CertService.truststorePassword]).
 */
class MyTrustManager : X509TrustManager {

  /**
   * Built when the instance is constructed. An unreadable truststore, a wrong password, or a
   * factory with no X509TrustManager makes construction fail; in the last case first() throws
   * NoSuchElementException. use closes the stream after load.
   */
  private val trustManager: X509TrustManager = run {
    val trustStore = KeyStore.getInstance("JKS")
    CertService.getTrustStore().use { trustStore.load(it, CertService.truststorePassword.toCharArray()) }
    val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    tmf.init(trustStore)
    tmf.trustManagers.filterIsInstance<X509TrustManager>().first()
  }

  override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) =
    trustManager.checkClientTrusted(chain, authType)

  override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) =
    trustManager.checkServerTrusted(chain, authType)

  override fun getAcceptedIssuers(): Array<X509Certificate> = trustManager.acceptedIssuers
}
