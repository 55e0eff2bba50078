/*
 * Reads files from a health card over NFC and returns them as strings. It also relays raw command
 * APDUs and card events between an NFC handler and an ICardCommunicationCallback. Each read method
 * first makes sure the right directory is selected, then sends a READ BINARY and returns the data
 * either Base64 encoded or, for EF.PD and EF.VD, gunzipped and decoded as ISO 8859-15 text.
 * selectedDirectory caches the last successful SELECT so that reads in one directory skip it, and
 * onCardDetected clears it. Every command passes through sendCommandApdu, which records
 * lastCommandSent; sendCommandApduAsync checks that record to decide whether a MANAGE SECURITY
 * ENVIRONMENT must go before an INTERNAL AUTHENTICATE.
 */
package de.sellero.health.service.cardlink.sdk

import de.sellero.health.service.cardlink.sdk.card.CommandApdu
import de.sellero.health.service.cardlink.sdk.card.IResponseApdu
import de.sellero.health.service.cardlink.sdk.nfc.INfcCallback
import de.sellero.health.service.cardlink.sdk.nfc.NfcHandler
import de.sellero.health.service.cardlink.sdk.nfc.createNfcHandler
import de.sellero.health.service.cardlink.sdk.platform.currentThread
import de.sellero.health.service.cardlink.sdk.platform.decodeIso885915
import de.sellero.health.service.cardlink.sdk.platform.gzipDecompressAsBytes
import io.ktor.util.encodeBase64
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Bridge between the cardlink middleware client and the NFC handler/APDU format.
 */
class CardCommunicationHandler(val callback: ICardCommunicationCallback) : INfcCallback {
    private val tag = "CardCommunicationHandler"
    /**
     * Set by every sendCommandApdu call, SELECTs and reads included, and read by
     * sendCommandApduAsync to see whether the previous command was CLA 00 INS 22. It is null until
     * the first command, and while it is null no MSE is sent before an INTERNAL AUTHENTICATE.
     */
    var lastCommandSent: CommandApdu? = null
    // Application IDs
    val AID_MF = byteArrayOf(0xD2.toByte(), 0x76.toByte(), 0x00, 0x01, 0x44, 0x80.toByte(), 0x00)
    /**
     * Sent as the command data of the SELECT for SelectedDirectory.DF_ESIGN; AID_MF above is not
     * used there, because the MF is selected without an AID.
     */
    val AID_DF_ESIGN = byteArrayOf(0xA0.toByte(), 0x00, 0x00, 0x01, 0x67, 0x45, 0x53, 0x49, 0x47, 0x4E)
    /**
     * Sent as the command data of the SELECT for SelectedDirectory.DF_HCA.
     */
    val AID_DF_HCA = byteArrayOf(0xD2.toByte(), 0x76.toByte(), 0x00, 0x00, 0x01, 0x02)
    /**
     * Changes to the requested directory only when its SELECT answers 9000 and goes back to
     * UNKNOWN on card detection; after a failed SELECT the old value stays, so the next read
     * retries the SELECT.
     */
    var selectedDirectory = SelectedDirectory.UNKNOWN
    // One coroutine at a time, in the order launched: the card channel takes one command at a time.
    private val dispatcher = Dispatchers.Default.limitedParallelism(1)

    /**
     * Created in init with this object as its INfcCallback, so the handler's card events arrive at
     * the overrides at the end of the class.
     */
    val nfcHandler: NfcHandler

    init {
        Log.debug(tag, "Creating NFC handler")
        nfcHandler = createNfcHandler(this)
    }

    /**
     * The CAN is passed on unchanged; the scan runs on the serial dispatcher, behind any coroutine
     * already queued there.
     */
    fun startScan(can: String) {
        CoroutineScope(dispatcher).launch {
            nfcHandler.startScan(can)
        }
    }

    /**
     * READ BINARY (EF.GDO) from MF
     *
     * Returned encoded in Base64
     */
    fun readGdo(): String {
        // senden SELECT an die MF
        selectDirectory(SelectedDirectory.MF)
        // P1 picks the file inside the MF just selected, and ne = 0x0C asks for 12 bytes from
        // offset 0.
        val response = sendCommandApdu(
            CommandApdu(
                0x0,
                0xb0,
                0x82,
                0x00,
                ne = 0x0C
            )
        )
        // A response with an error status is still Base64 encoded and returned; only a missing
        // response gives an empty string.
        return if (response != null) {
            Log.debug(tag, "Status ${response.sw.toString()}, data length ${response.nr.toString()}")
            val gdo = response.data.encodeBase64()
            Log.debug(tag, "GDO: $gdo")
            gdo
        } else {
            Log.warning("APDU", "No response given")
            ""
        }
    }

    /**
     * READ BINARY CardVersion aus MF
     */
    fun readCardVersion(): String {
        // senden SELECT an die MF
        selectDirectory(SelectedDirectory.MF)
        // ne = 0x10000 asks for up to 65536 bytes, so the file is read from offset 0 with a single
        // command.
        val response = sendCommandApdu(
            CommandApdu(
                0x0,
                0xb0,
                0x91,
                0x00,
                ne = 0x10000
            )
        )
        return if (response != null) {
            Log.debug(tag, "Status ${response.sw.toString()}, data length ${response.nr.toString()}")
            val cardVersion = response.data.encodeBase64()
            Log.debug(tag, "cardVersion: $cardVersion")
            cardVersion
        } else {
            Log.warning("APDU", "No response given")
            ""
        }
    }

    /**
     * READ BINARY ATR aus MF
     */
    fun readAtr(): String {
        // senden SELECT an die MF
        selectDirectory(SelectedDirectory.MF)
        // Same pattern as readCardVersion with another P1; the MF is still selected, so no second
        // SELECT is sent after an earlier MF read.
        val response = sendCommandApdu(
            CommandApdu(
                0x0,
                0xb0,
                0x9D,
                0x00,
                ne = 0x10000
            )
        )
        return if (response != null) {
            Log.debug(tag, "Status ${response.sw.toString()}, data length ${response.nr.toString()}")
            val atr = response.data.encodeBase64()
            Log.debug(tag, "ATR: $atr")
            atr
        } else {
            Log.warning("APDU", "No response given")
            ""
        }
    }

    /**
     * EF.C.eGK.AUT_CVC.E256 aus MF
     * todo: maybe aus DF_ESIGN?
     */
    fun readCvcAuth(): String {
        // senden SELECT an die MF
        selectDirectory(SelectedDirectory.MF)
        // Reads from the MF like readGdo, so calling it after readX509AuthRSA or a DF.HCA read
        // sends a new SELECT of the MF first.
        val response = sendCommandApdu(
            CommandApdu(
                0x0,
                0xb0,
                0x86,
                0x00,
                ne = 0x10000
            )
        )
        return if (response != null) {
            Log.debug(tag, "Status ${response.sw.toString()}, data length ${response.nr.toString()}")
            val cvcAuth = response.data.encodeBase64()
            Log.debug(tag, "EF.C.eGK.AUT_CVC.E256: $cvcAuth")
            cvcAuth
        } else {
            Log.warning("APDU", "No response given")
            ""
        }
    }

    /**
     * EF.C.CA_eGK.CS.E256 aus MF
     * todo: maybe aus DF_ESIGN?
     */
    fun readCvcCA(): String {
        // senden SELECT an die MF
        selectDirectory(SelectedDirectory.MF)
        val response = sendCommandApdu(
            CommandApdu(
                0x0,
                0xb0,
                0x87,
                0x00,
                ne = 0x10000
            )
        )
        return if (response != null) {
            Log.debug(tag, "Status ${response.sw.toString()}, data length ${response.nr.toString()}")
            val cvcCA = response.data.encodeBase64()
            Log.debug(tag, "EF.C.CA_eGK.CS.E256: $cvcCA")
            cvcCA
        } else {
            Log.warning("APDU", "No response given")
            ""
        }
    }

    /**
     * EF.C.CH.AUT.R2048 aus DF.ESIGN
     *
     * RSA Variante.
     */
    fun readX509AuthRSA(): String {
        // senden SELECT an DF.ESIGN
        selectDirectory(SelectedDirectory.DF_ESIGN)
        // Selects DF.ESIGN, which changes selectedDirectory, so a later MF read sends its SELECT
        // again.
        val response = sendCommandApdu(
            CommandApdu(
                0x0,
                0xb0,
                0x81,
                0x00,
                ne = 0x10000
            )
        )
        return if (response != null) {
            Log.debug(tag, "Status ${response.sw.toString()}, data length ${response.nr.toString()}")
            val x509AuthRSA = response.data.encodeBase64()
            Log.debug(tag, "EF.C.CH.AUT.R2048: $x509AuthRSA")
            x509AuthRSA
        } else {
            Log.warning("APDU", "No response given")
            ""
        }
    }

    /**
     * EF.C.CH.AUT.E256 aus DF.ESIGN
     *
     * ECC Variante.
     */
    fun readX509AuthECC(): String {
        // senden SELECT an DF.ESIGN
        selectDirectory(SelectedDirectory.DF_ESIGN)
        // Another file in DF.ESIGN, so after readX509AuthRSA no extra SELECT is needed.
        val response = sendCommandApdu(
            CommandApdu(
                0x0,
                0xb0,
                0x84,
                0x00,
                ne = 0x10000
            )
        )
        return if (response != null) {
            Log.debug(tag, "Status ${response.sw.toString()}, data length ${response.nr.toString()}")
            val x509AuthECC = response.data.encodeBase64()
            Log.debug(tag, "EF.C.CH.AUT.E256: $x509AuthECC")
            x509AuthECC
        } else {
            Log.warning("APDU", "No response given")
            ""
        }
    }

    /**
     * READ BINARY (EF.PD) aus DF.HCA
     *
     * Use unzip with ISO8859-15 decoding (equal to latin9) for processing
     */
    fun readPersonalData(): String {
        // senden SELECT an DF.HCA
        selectDirectory(SelectedDirectory.DF_HCA)
        // P1 0x81 is the same as in readX509AuthRSA but reads a different file, because DF.HCA is
        // the selected directory here.
        val response = sendCommandApdu(
            CommandApdu(
                0x0,
                0xb0,
                0x81,
                0x00,
                ne = 0x10000
            )
        )
        Log.debug(tag, "Status ${response.sw.toString()}, data length ${response.nr.toString()}")
        // Any exception from slicing, decompressing or decoding is caught and turned into an empty
        // string.
        return try {
            if (response.sw == 0x9000) {
                // EF.PD starts with a two-byte length followed by the gzip stream, so the gzip
                // bytes 1F 8B and method 08 are expected at offsets 2 to 4; data shorter than 12
                // bytes is rejected before it is indexed.
                if (response.data.size < 12 || response.data[2] != 0x1f.toByte()
                    || response.data[3] != 0x8b.toByte() || response.data[4] != 0x08.toByte()) {
                    Log.warning("APDU", "Personal data response not gzipped data")

                    ""
                } else {
                    // Builds the big-endian length of the compressed part from the first two
                    // bytes; for example 0x01 0x2C gives 256 + 44 = 300.
                    val dataLen: Int = (response.data[0].toInt() shl 8) or (response.data[1].toInt() and 255)
                    Log.debug("APDU", "indicated compressed data length is $dataLen")
                    // Takes dataLen bytes after the prefix: with dataLen 300 that is indices 2 to
                    // 301. A length past the end of the data makes slice throw, and the catch
                    // returns an empty string.
                    val compressedGzip: ByteArray = response.data.slice(2 until dataLen + 2).toByteArray()
                    // The decompressed bytes are ISO 8859-15 text, turned into a Kotlin String
                    // here.
                    val pd = compressedGzip.gzipDecompressAsBytes().decodeIso885915()
                    Log.debug(tag, "EF.PD: $pd")
                    pd
                }
            } else {
                Log.warning("APDU", "APDU response error")
                ""
            }
        } catch (e: Exception) {
            Log.warning("APDU", "Exception processing APDU response")
            ""
        }
    }

    /**
     * READ BINARY (EF.VD) aus DF.HCA
     *
     * Use unzip with ISO8859-15 decoding (equal to latin9) for processing
     */
    fun readInsuredData(): String {
        // senden SELECT an DF.HCA
        selectDirectory(SelectedDirectory.DF_HCA)
        val response = sendCommandApdu(
            CommandApdu(
                0x0,
                0xb0,
                0x82,
                0x00,
                ne = 0x10000
            )
        )
        Log.debug(tag, "Status ${response.sw.toString()}, data length ${response.nr.toString()}")
        return try {
            if (response.sw == 0x9000) {
                // EF.VD begins with two big-endian offsets that bound the gzip stream; at least 8
                // bytes are required before they are read.
                if (response.data.size < 8) {
                    Log.warning("APDU", "Insured data response not correct format")

                    ""
                } else {
                    // Start offset from bytes 0 and 1; for example 0x00 0x08 gives 8.
                    val offset1: Int = (response.data[0].toInt() shl 8) or (response.data[1].toInt() and 255)
                    // End offset from bytes 2 and 3; for example 0x01 0x97 gives 407.
                    val offset2: Int = (response.data[2].toInt() shl 8) or (response.data[3].toInt() and 255)
                    Log.debug(tag, "EF.VD VD offsets $offset1 $offset2")
                    // IntRange includes both ends, so offsets 8 and 407 take 400 bytes, indices 8
                    // through 407; an offset past the data throws and ends in the catch.
                    val compressedGzip: ByteArray = response.data.slice(IntRange(offset1, offset2)).toByteArray()
                    // check for the gzip header bytes
                    if (compressedGzip[0] != 0x1f.toByte() || compressedGzip[1] != 0x8b.toByte() || compressedGzip[2] != 0x08.toByte()) {
                        // The slice did not start with the gzip ID bytes and the deflate method
                        // byte, so nothing is decompressed.
                        Log.warning("APDU", "Insured data response not gzipped data")

                        ""
                    } else {
                        // The slice is gunzipped and then decoded as ISO 8859-15 text, the same as
                        // EF.PD.
                        val vd = compressedGzip.gzipDecompressAsBytes().decodeIso885915()
                        Log.debug(tag, "EF.VD: $vd")
                        vd
                    }
                }
            } else {
                Log.warning("APDU", "APDU response error")
                ""
            }
        } catch (e: Exception) {
            Log.warning("APDU", "Exception processing APDU response")
            ""
        }
    }

    /**
     * Sends a SELECT only when the requested directory differs from the cached one. A failed
     * SELECT is just logged, so the caller's READ BINARY still goes to whatever directory the card
     * currently has selected.
     */
    private fun selectDirectory(directory: SelectedDirectory) {
        if (directory == selectedDirectory) return
        // UNKNOWN has no SELECT command, so asking for it throws instead of returning.
        val selectApdu = when (directory) {
            SelectedDirectory.MF -> {
                // select without AID
                CommandApdu(
                    0x0,
                    0xa4,
                    0x04,
                    p2 = 0x0C
                )
            }
            SelectedDirectory.DF_ESIGN -> {
                // select DF by AID, no response data
                CommandApdu(
                    0x0,
                    0xa4,
                    0x04,
                    0x0C,
                    AID_DF_ESIGN,
                    null
                )
            }
            SelectedDirectory.DF_HCA -> {
                // select DF by AID, no response data
                CommandApdu(
                    0x0,
                    0xa4,
                    0x04,
                    0x0C,
                    AID_DF_HCA,
                    null
                )
            }
            else -> {
                throw Exception("Unknown directory?")
            }
        }

        // Goes through sendCommandApdu, so this SELECT becomes lastCommandSent.
        val response = sendCommandApdu(selectApdu)
        if (response != null) {
            if (response.sw == 0x9000) {
                selectedDirectory = directory
            } else {
                Log.warning("APDU", "Error in SELECT command $selectApdu")
            }
        } else {
            Log.warning("APDU", "No response given")
        }
    }

    /**
     * Returns true if the card answered with a status other than 9000
     */
    fun manageSecurityEnvironment(): Boolean {
        // Two TLV entries, each made of a tag, a length of 1 and a one-byte value.
        val mse = byteArrayOf(
            0x84.toByte(), // TAG 84: select the private key
            0x01,
            0x09,
            0x80.toByte(), // TAG 80: select crypto mechanism
            0x01,
            0x00
        )

        // CLA 00 INS 22 is what sendCommandApduAsync looks for in lastCommandSent, so an INTERNAL
        // AUTHENTICATE sent right after this one does not trigger a second MSE.
        val cardAnswer = sendCommandApdu(
            CommandApdu(
                0x00,
                0x22,
                0x41,
                0xA4,
                mse
            )
        )
        if (cardAnswer != null) {
            Log.debug(tag, "Status ${cardAnswer.sw.toString()}, data length ${cardAnswer.nr.toString()}")
            if (cardAnswer.sw != 0x9000) {
                Log.warning("APDU", "ERROR on Manage Security Environment ${cardAnswer.sw1} ${cardAnswer.sw2}")
                // True only for a non-9000 status; success and a missing response both fall
                // through to false.
                return true
            }
        } else {
            Log.warning("APDU", "No response given")
        }
        return false
    }

    /**
     * Every command goes through here, SELECTs and MSEs included, so lastCommandSent always holds
     * the most recent command; the call waits for the handler's response.
     */
    internal fun sendCommandApdu(commandApdu: CommandApdu): IResponseApdu {
        Log.info("APDU", "sendCommandApdu on thread ${currentThread()}")
        lastCommandSent = commandApdu
        return nfcHandler.sendCommandApdu(commandApdu)
    }

    /**
     * The result comes back later on the dispatcher thread, so it is handed to
     * callback.onApduResponse together with the caller's correlationId.
     */
    fun sendCommandApduAsync(commandApdu: CommandApdu, correlationId: String) {
        // Each call launches its own coroutine on the one-at-a-time dispatcher, so calls made close
        // together reach the card in order, each with its MANAGE SECURITY ENVIRONMENT just before.
        CoroutineScope(dispatcher).launch {
            // send Manage Security Environment before internal authenticate unless it was the last command
            if (commandApdu.cla.toInt() == 0x00 && commandApdu.ins.toInt() == 0x88) {
                Log.info("sendAPDU", "Command is internal authenticate")
                // When no command has been sent yet, lastCommandSent is null and the MSE is
                // skipped.
                lastCommandSent?.let {
                    Log.info("sendAPDU", "last command sent is ${it.toPrettyString()}")
                    // Any other previous command, such as a SELECT from a read method or an
                    // earlier INTERNAL AUTHENTICATE, triggers a fresh MSE; its true or false
                    // result is ignored and the command is sent anyway.
                    if (it.cla.toInt() != 0x00 || it.ins.toInt() != 0x22) {
                        Log.info("sendAPDU", "Sending Manage Security Environment")
                        manageSecurityEnvironment()
                    }
                }
            }

            Log.info("sendAPDU", commandApdu.toPrettyString())
            val response = sendCommandApdu(commandApdu)
            // Every response is handed to the callback, whatever its status.
            callback.onApduResponse(response, correlationId)

            // An INTERNAL AUTHENTICATE closes the exchange, so onApduExchangeCompleted follows its
            // response.
            if (commandApdu.cla.toInt() == 0x00 && commandApdu.ins.toInt() == 0x88) {
                Log.info("sendAPDU", "Command is internal authenticate")
                callback.onApduExchangeCompleted()
            }
        }
    }

    /**
     * The error flag goes to the NFC handler unchanged.
     */
    fun close(error: Boolean = false) {
        nfcHandler.close(error)
    }

    /**
     * UNKNOWN means no SELECT is known to have succeeded on the current card, so the next read
     * always sends one.
     */
    enum class SelectedDirectory() {
        UNKNOWN,
        MF,
        DF_ESIGN,
        DF_HCA
    }

    override fun onCardDetected() {
        // A new card: what was selected on an earlier one says nothing about it.
        selectedDirectory = SelectedDirectory.UNKNOWN
        callback.onCardDetected()
    }

    override fun onCardRemoved() {
        // selectedDirectory is left as is here; onCardDetected resets it when the next card
        // arrives.
        callback.onCardRemoved()
    }

    override fun onTrustedChannelEstablished() {
        // Like the overrides below, it forwards the NFC event to the callback with no state
        // change.
        callback.onTrustedChannelEstablished()
    }

    override fun onTrustedChannelFailed() {
        callback.onTrustedChannelFailed()
    }

    override fun onNotHealthCard() {
        callback.onNotHealthCard()
    }

    override fun onAuthenticationFailed() {
        callback.onAuthenticationFailed()
    }

    override fun onCardIOError() {
        callback.onCardIOError()
    }
}
