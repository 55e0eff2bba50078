package de.sellero.health.service.cardlink.sdk.websocket

import de.sellero.health.service.cardlink.sdk.Cardlink
import io.ktor.util.decodeBase64Bytes
import java.io.ByteArrayInputStream
import java.io.InputStream
import org.slf4j.LoggerFactory

/**
 * Singleton service for managing TLS certificates for Cardlink client authentication.
 *
 * This service handles:
 * - Initialization of Cardlink client certificate(in Base64 format)
 * - Default truststore loading from app assets
 */
object CertService {

  private val log = LoggerFactory.getLogger(CertService::class.java)

  /** Path to the client certificate */
  internal var certPath = ""

  /** Password for the Cardlink client certificate keystore (PKCS12 format). Default is "cardlink" */
  internal var certPassword = "cardlink"

  /** Filename of the default truststore in the assets folder */
  internal val truststorePath = "truststore.jks"

  /** Password for the default truststore. Default is "cardlink" */
  internal val truststorePassword = "cardlink"

  /** The keystore bytes encoded as Base64 string */
  internal var certKeyStore = ""

  /** Flag indicating whether the CertService has been initialized with certificate data */
  internal var initialized = false

  /**
   * Initializes the CertService with certificate data.
   *
   * @param keystore Base64 encoded PKCS12 keystore (e.g., cardlink-certificate.p12)
   * @param keystorePassword Password for the PKCS12 keystore
   */
  fun initialize(keystore : String,keystorePassword:String){
    // initialized becomes true only after both keystore and password are stored.
    certKeyStore = keystore
    certPassword = keystorePassword
    initialized = true
  }

  /**
   * Returns an InputStream containing the Cardlink client certificate.
   *
   * The certificate data is taken from the Base64 encoded keystore set via [initialize].
   *
   * @return InputStream containing the certificate data in Base64 decoded format
   */
  fun getCert(): InputStream {
    // Decoding on each call gives every caller a fresh stream starting at byte zero, since
    // KeyStore.load consumes the stream it reads.
    return ByteArrayInputStream(certKeyStore.decodeBase64Bytes())
  }

  /**
   * Returns an InputStream containing the default truststore from app assets.
   *
   * @return InputStream containing the default truststore
   */
  fun getTrustStore(): InputStream {
    // The truststore always comes from assets, never from initialize, so it needs
    // Cardlink.activity.
    return getResource(truststorePath)
  }

  /**
   * Reads a resource file from the app's assets folder.
   *
   * @param resourcePath The filename of the resource to read
   * @return InputStream for the requested resource
   * @throws IllegalStateException if Cardlink.activity is null
   */
  private fun getResource(resourcePath: String): InputStream {
    // Only the filename is logged here, not the password.
    log.info("CertService.getResource - reading default resource $resourcePath")
    // check fails with an IllegalStateException and a clear message before the !! below could
    // throw a NullPointerException.
    check(Cardlink.activity != null) { "Cardlink.activity must not be null" }
    return Cardlink.activity!!.assets.open(resourcePath)
  }
}
