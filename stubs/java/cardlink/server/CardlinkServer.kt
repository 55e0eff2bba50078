// Stand-in for the CardLink server (the service that commands the phone and the health card and
// fetches the e-prescriptions behind it): a plain local server on HTTPS / WSS, nothing more.
package cardlink.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.applicationEngineEnvironment
import io.ktor.server.engine.embeddedServer
import io.ktor.server.engine.sslConnector
import io.ktor.server.netty.Netty
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.localPort
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.io.File
import java.security.KeyStore
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Settings of a run; the command line sets the same (see [main]). */
class Settings {
    /** Plain TLS port: the auth-token variant (HTTP endpoints and wss://.../v1/). */
    var port = 8443
    /** Client-certificate (mutual TLS) port: the keystore variant's WebSocket; 0 = off. */
    var mtlsPort = 8444
    var prescriptions = File("stubs/server/prescriptions")
    /** Folder with server.jks (key "server") and clients.jks (trusted client certificates). */
    var keys = File("stubs/server")
    /** Off: a card session is created at once (201); on: 428 first, then the code is verified. */
    var sms = true
    var smsCode = String.format("%06d", SecureRandom().nextInt(1_000_000))
    /** Never sends prescriptions (the client's timeout is hit). */
    var noPrescriptions = false
}

class CardlinkServer(val settings: Settings) {
    private var engine: ApplicationEngine? = null
    private val pending = ConcurrentHashMap<String, CompletableDeferred<ByteArray>>()

    /** The last SMS code "sent" (printed). */
    @Volatile var lastSmsCode: String? = null

    fun start(): CardlinkServer {
        val password = "cardlink"
        val keyStore = load(File(settings.keys, "server.jks"), password)
        val clients = load(File(settings.keys, "clients.jks"), password)
        val env = applicationEngineEnvironment {
            sslConnector(keyStore, "server", { password.toCharArray() }, { password.toCharArray() }) {
                port = settings.port
            }
            if (settings.mtlsPort != 0) {
                sslConnector(keyStore, "server", { password.toCharArray() }, { password.toCharArray() }) {
                    port = settings.mtlsPort
                    trustStore = clients
                }
            }
            module {
                install(WebSockets)
                routing {
                    localPort(settings.port) {
                        post("/v1/card-session") {
                            val phone = Json.parseToJsonElement(call.receiveText()).jsonObject["phoneNumber"]?.jsonPrimitive?.content
                            if (!settings.sms) {
                                call.respondText(sessionJson(), status = HttpStatusCode.Created)
                            } else {
                                sendSms(phone)
                                call.respondText("""{"message":"SMS verification required"}""", status = HttpStatusCode(428, "Precondition Required"))
                            }
                        }
                        post("/v1/card-session/verify") {
                            val code = Json.parseToJsonElement(call.receiveText()).jsonObject["verificationCode"]?.jsonPrimitive?.content
                            if (code == settings.smsCode) {
                                call.respondText(sessionJson(), status = HttpStatusCode.Created)
                            } else {
                                call.respondText("""{"error":"wrong verification code"}""", status = HttpStatusCode.Forbidden)
                            }
                        }
                        route("/v1/") {
                            intercept(ApplicationCallPipeline.Plugins) {
                                val auth = call.request.headers["Authorization"]
                                // Any bearer token of at least one character is accepted and its
                                // value is never checked, unlike a real token-protected service,
                                // which rejects tokens it did not issue.
                                if (auth == null || !auth.startsWith("Bearer ") || auth.length <= 7) {
                                    call.respondText("bearer token required", status = HttpStatusCode.Unauthorized)
                                    finish()
                                }
                            }
                            webSocket { serve(mtls = false) }
                        }
                    }
                    if (settings.mtlsPort != 0) {
                        localPort(settings.mtlsPort) {
                            webSocket("{...}") { serve(mtls = true) }
                        }
                    }
                }
            }
        }
        engine = embeddedServer(Netty, env).start(wait = false)
        println("[server] CardLink stand-in on https://localhost:${settings.port}/ (wss .../v1/)" +
            (if (settings.mtlsPort != 0) " and wss://localhost:${settings.mtlsPort}/ (client certificate)" else ""))
        return this
    }

    fun stop() {
        engine?.stop(100, 1000)
        engine = null
    }

    private fun load(file: File, password: String) =
        KeyStore.getInstance("JKS").apply { file.inputStream().use { load(it, password.toCharArray()) } }

    private fun sessionJson() = """{"cardSessionId":"${UUID.randomUUID()}"}"""

    /**
     * Only stores and prints the code, so no SMS goes to the given number, unlike the real
     * service, which sends the code to the phone by SMS.
     */
    private fun sendSms(phone: String?) {
        lastSmsCode = settings.smsCode
        println("[server] SMS code for $phone: ${settings.smsCode}")
    }

    private suspend fun DefaultWebSocketServerSession.send(type: String, payload: String, sessionId: String, correlationId: String = sessionId) {
        val message = buildJsonArray {
            add(buildJsonObject {
                put("type", type)
                put("payload", Base64.getEncoder().encodeToString(payload.toByteArray()))
            })
            add(JsonPrimitive(sessionId))
            add(JsonPrimitive(correlationId))
        }
        println("[server] -> $type")
        outgoing.send(Frame.Text(message.toString()))
    }

    private suspend fun DefaultWebSocketServerSession.serve(mtls: Boolean) {
        for (frame in incoming) {
            if (frame !is Frame.Text) continue
            val text = frame.readText()
            val array = Json.parseToJsonElement(text).jsonArray
            val type = array[0].jsonObject["type"]?.jsonPrimitive?.content
            val payload = array[0].jsonObject["payload"]?.jsonPrimitive?.content
                ?.let { Json.parseToJsonElement(String(Base64.getDecoder().decode(it))).jsonObject }
            val sessionId = array[1].jsonPrimitive.content
            println("[server] <- $type")
            when (type) {
                "requestSMSCode" -> {
                    sendSms(payload?.get("phoneNumber")?.jsonPrimitive?.content)
                    send("requestSMSCodeResponse", """{"result":"SUCCESS"}""", sessionId)
                }
                "confirmSMSCode" -> {
                    val code = (payload?.get("smsCode") ?: payload?.get("token"))?.jsonPrimitive?.content
                    val ok = !settings.sms || code == settings.smsCode
                    send("confirmSMSCodeResponse", """{"result":"${if (ok) "SUCCESS" else "FAILED"}"}""", sessionId)
                    if (ok) send("ready", "{}", sessionId)
                }
                "registerEGK" -> launch { exchange(mtls, sessionId, payload!!["x509AuthECC"]!!.jsonPrimitive.content) }
                "sendAPDUResponse" -> {
                    val response = payload!!["response"]!!.jsonPrimitive.content
                    pending.remove(array[2].jsonPrimitive.content)?.complete(Base64.getDecoder().decode(response))
                }
            }
        }
    }

    private suspend fun DefaultWebSocketServerSession.apdu(sessionId: String, apdu: ByteArray): ByteArray {
        val correlationId = UUID.randomUUID().toString()
        val answer = CompletableDeferred<ByteArray>()
        pending[correlationId] = answer
        send("sendAPDU", """{"apdu":"${Base64.getEncoder().encodeToString(apdu)}"}""", sessionId, correlationId)
        return answer.await()
    }

    /** Authenticates the card (its AUT key signs a challenge), then sends the prescriptions. */
    private suspend fun DefaultWebSocketServerSession.exchange(mtls: Boolean, sessionId: String, x509AuthEcc: String) {
        val aid = hex("A000000167455349474E")
        val select = apdu(sessionId, hex("00A4040C") + aid.size.toByte() + aid)
        val challenge = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val answer = apdu(sessionId, hex("0088000020") + challenge + 0.toByte())
        val verified = try {
            val cert = CertificateFactory.getInstance("X.509")
                .generateCertificate(Base64.getDecoder().decode(x509AuthEcc).inputStream())
            ok(select) && ok(answer) && answer.size == 66 &&
                Signature.getInstance("NONEwithECDSAinP1363Format").run {
                    initVerify(cert.publicKey)
                    update(challenge)
                    verify(answer.copyOf(64))
                }
        } catch (e: Exception) {
            println("[server] card certificate or signature unusable: $e")
            false
        }
        if (!verified) {
            println("[server] card authentication failed")
            send("genericErrorMessage", buildJsonObject {
                put("error", "card authentication failed")
                put("stacktrace", "")
            }.toString(), sessionId)
            return
        }
        println("[server] card authenticated")
        if (settings.noPrescriptions) {
            println("[server] no-prescriptions mode: nothing sent")
            return
        }
        val folders = settings.prescriptions.listFiles { f -> f.isDirectory }?.sortedBy { it.name }.orEmpty()
        if (folders.isEmpty()) {
            send("receiveTasklistError", buildJsonObject {
                put("cardSessionId", sessionId)
                put("status", 404)
                put("errormessage", "no prescriptions in ${settings.prescriptions}")
            }.toString(), sessionId)
            return
        }
        // Comments and line breaks between tags are dropped: the client matches the Task entry on one line.
        fun read(f: File) = f.readText().replace(Regex("<!--.*?-->", RegexOption.DOT_MATCHES_ALL), "")
            .trim().replace(Regex(">\\s+<"), "><")
        val tasks = folders.map { read(File(it, "task.xml")) }
        val bundles = folders.map { read(File(it, "eprescription.xml")) }
        if (mtls) {
            val entries = tasks.joinToString("") { Regex("<entry>.*?<Task>.*?</Task>.*?</entry>").find(it)?.value ?: "" }
            val tokens = """<Bundle xmlns="http://hl7.org/fhir"><type value="searchset"/><total value="${tasks.size}"/>$entries</Bundle>"""
            send("eRezeptTokensFromAVS", buildJsonObject { put("tokens", tokens) }.toString(), sessionId)
            send("eRezeptBundlesFromAVS", buildJsonObject {
                put("bundles", buildJsonArray { bundles.forEach { add(JsonPrimitive(it)) } })
            }.toString(), sessionId)
        } else {
            val erx = buildJsonArray {
                tasks.indices.forEach { i ->
                    add(buildJsonObject {
                        put("taskbundle", tasks[i])
                        put("eprescription", bundles[i])
                    })
                }
            }
            send("erx", buildJsonObject {
                put("erx", erx)
                put("cardSessionId", sessionId)
            }.toString(), sessionId)
        }
    }

    private fun ok(response: ByteArray) =
        response.size >= 2 && response[response.size - 2] == 0x90.toByte() && response[response.size - 1] == 0.toByte()

    private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
}

/**
 * `generate` writes the key material; otherwise starts the server:
 * `--port N --mtls-port N --sms on|off --sms-code C --prescriptions DIR --keys DIR --no-prescriptions`.
 */
fun main(args: Array<String>) {
    if (args.firstOrNull() == "generate") {
        generateKeys(File(args.getOrElse(1) { "stubs/server" }), File(args.getOrElse(2) { "src/main/assets" }))
        return
    }
    val settings = Settings()
    var i = 0
    while (i < args.size) {
        when (args[i]) {
            "--port" -> settings.port = args[++i].toInt()
            "--mtls-port" -> settings.mtlsPort = args[++i].toInt()
            "--sms" -> settings.sms = args[++i] == "on"
            "--sms-code" -> settings.smsCode = args[++i]
            "--prescriptions" -> settings.prescriptions = File(args[++i])
            "--keys" -> settings.keys = File(args[++i])
            "--no-prescriptions" -> settings.noPrescriptions = true
            else -> error("unknown argument ${args[i]}")
        }
        i++
    }
    CardlinkServer(settings).start()
    Thread.currentThread().join()
}
