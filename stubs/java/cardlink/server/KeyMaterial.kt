// Stand-in for the CardLink server: makes the key material its stand-in uses (server certificate
// for localhost / 127.0.0.1, one client certificate for the keystore variant, the app's truststore).
package cardlink.server

import io.ktor.network.tls.certificates.KeyType
import io.ktor.network.tls.certificates.buildKeyStore
import io.ktor.network.tls.extensions.HashAlgorithm
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.PrivateKey
import java.util.Base64
import javax.security.auth.x500.X500Principal

/**
 * Writes to [dir]: server.jks (key "server"), client.p12 and client.p12.b64 (key "client"),
 * clients.jks (the client certificates the server trusts); to [assets]: truststore.jks (the server
 * certificate). Every password is "cardlink".
 */
fun generateKeys(dir: File, assets: File) {
    val password = "cardlink"
    val server = buildKeyStore {
        certificate("server") {
            this.password = password
            hash = HashAlgorithm.SHA256
            keySizeInBits = 2048
            daysValid = 3650
            subject = X500Principal("CN=localhost")
            domains = listOf("localhost")
            ipAddresses = listOf(InetAddress.getByName("127.0.0.1"))
        }
    }
    val client = buildKeyStore {
        certificate("client") {
            this.password = password
            hash = HashAlgorithm.SHA256
            keySizeInBits = 2048
            daysValid = 3650
            keyType = KeyType.Client
            subject = X500Principal("CN=cardlink-client")
        }
    }
    dir.mkdirs()
    assets.mkdirs()
    save(server, File(dir, "server.jks"), password)

    val p12 = KeyStore.getInstance("PKCS12").apply { load(null, null) }
    p12.setKeyEntry("client", client.getKey("client", password.toCharArray()) as PrivateKey,
        password.toCharArray(), client.getCertificateChain("client"))
    save(p12, File(dir, "client.p12"), password)
    File(dir, "client.p12.b64").writeText(Base64.getEncoder().encodeToString(File(dir, "client.p12").readBytes()))

    val clients = KeyStore.getInstance("JKS").apply { load(null, null) }
    clients.setCertificateEntry("client", client.getCertificate("client"))
    save(clients, File(dir, "clients.jks"), password)

    val trust = KeyStore.getInstance("JKS").apply { load(null, null) }
    trust.setCertificateEntry("server", server.getCertificate("server"))
    save(trust, File(assets, "truststore.jks"), password)
    println("[server] wrote server.jks, client.p12, client.p12.b64, clients.jks to $dir and truststore.jks to $assets")
}

private fun save(store: KeyStore, file: File, password: String) {
    file.outputStream().use { store.store(it, password.toCharArray()) }
}
