/*
 * Connects the SDK to a card over Android NFC. startScan stores the can and, once per session,
 * creates the adapter, reader and checker and registers on EventBus. Each RequestPaceKeyEvent then
 * starts a read of the card type and generation and, for an EGK only, a PACE key negotiation whose
 * key goes back through the event's listener. Both stages retry through stored operations and
 * report to the INfcCallback. sendCommandApdu relays APDUs over the latest HealthCard's channel,
 * and close undoes the setup so the next startScan rebuilds it.
 */
package de.sellero.health.service.cardlink.sdk.nfc

import android.nfc.NfcAdapter
import android.util.Log
import de.sellero.health.service.cardlink.sdk.Cardlink
import de.sellero.health.service.cardlink.sdk.card.CommandApdu
import de.sellero.health.service.cardlink.sdk.card.IResponseApdu
import de.sellero.health.service.cardlink.sdk.card.ResponseApdu
import de.sellero.health.service.cardlink.sdk.cardfilesystem.egk21mf.Ef
import de.dranovia.ti.cardreader.provider.api.card.CardException
import de.dranovia.ti.cardreader.provider.api.card.ICardChannel
import de.dranovia.ti.cardreader.provider.api.events.card.CardAbsentEvent
import de.dranovia.ti.cardreader.provider.nfc.control.NfcCardChecker
import de.dranovia.ti.cardreader.provider.nfc.entities.NfcCardReader
import de.dranovia.ti.healthcard.control.common.CardGeneration
import de.dranovia.ti.healthcard.control.common.CardGenerationExtractor
import de.dranovia.ti.healthcard.control.common.pace.TrustedChannelPaceKeyExchange
import de.dranovia.ti.healthcardaccess.HealthCard
import de.dranovia.ti.healthcardaccess.cardobjects.ApplicationIdentifier
import de.dranovia.ti.healthcardaccess.cardobjects.FileControlParameter
import de.dranovia.ti.healthcardaccess.cardobjects.ShortFileIdentifier
import de.dranovia.ti.healthcardaccess.commands.ReadCommand
import de.dranovia.ti.healthcardaccess.commands.SelectCommand
import de.dranovia.ti.healthcardaccess.entities.Version2
import de.dranovia.ti.healthcardaccess.exceptions.runtime.BasicChannelException
import de.dranovia.ti.healthcardaccess.operation.ResultOperation
import de.dranovia.ti.healthcardaccess.operation.Subscriber
import de.dranovia.ti.healthcardaccess.result.Response
import de.dranovia.ti.openhealthcard.events.request.RequestPaceKeyEvent
import de.dranovia.ti.openhealthcard.events.response.entities.PaceKey
import de.dranovia.ti.utils.codec.Hex
import de.dranovia.ti.utils.tuple.Pair
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Factory for the Android implementation, needed by callers outside the module because the
 * constructor is internal.
 */
fun createNfcHandler(callback: INfcCallback): NfcHandler = NfcHandlerAndroid(callback)

class NfcHandlerAndroid internal constructor(callback: INfcCallback) :
    NfcHandler(callback) {
    val TAG = "NfcHandlerAndroid"
    private var nfcAdapter: NfcAdapter? = null

    private var nfcCardReader: NfcCardReader? = null

    // Kept so CardTypeReaderCallback.onError can resubscribe to the same operation; it is rebuilt
    // for each detected card.
    private lateinit var cardTypeReader: ResultOperation<Pair<CARD_TYPE, CardGeneration>>
    // Set only for EGK cards, and kept so KeyExchangeCallback.onError can resubscribe to the same
    // negotiation.
    private lateinit var keyExchange: ResultOperation<PaceKey>

    // Set on every startScan before the event subscription exists, so PACE negotiation always
    // finds it assigned.
    private lateinit var can: String

    // Keeps setup and EventBus registration to once per session, since EventBus throws if the same
    // object registers twice.
    private var initialized = false

    // Replaced on each detected card; while it is null, sendCommandApdu answers
    // ResponseApdu.ERROR.
    private var healthCard: HealthCard? = null

    private var nfcCardChecker: NfcCardChecker? = null

    //This is set to zero in event when a card is detected.
    private var retryCount = 0
    private var cardTypeRetryCount = 0


    // Calling again while initialized only replaces can. Without a default NFC adapter, the
    // reader, checker and subscription are skipped, so no card events arrive.
    override fun startScan(can: String) {
        this.can = can

        if (!initialized) {
            initializeNfcAdapter()
            initializeCardReader()

            initialized = true

            nfcCardReader?.updateActivity(Cardlink.activity)
        }
    }

    // Unregisters first so no further events reach this handler while the checker shuts down;
    // clearing initialized lets the next startScan create fresh adapter and reader objects.
    override fun close(error: Boolean) {
        if (initialized) {
            unsubscribeEventBus()
            nfcCardChecker?.shutdown()
            nfcCardChecker = null
            nfcCardReader = null
            nfcAdapter = null
            initialized = false
        }
    }

    private fun initializeNfcAdapter() {
        nfcAdapter = NfcAdapter.getDefaultAdapter(Cardlink.activity)
    }

    private fun initializeCardReader() {
        nfcAdapter?.let {
            nfcCardReader = NfcCardReader(it, Cardlink.activity)
            nfcCardChecker = NfcCardChecker(nfcCardReader!!)

            subscribeEventBus()
        }
    }

    private fun subscribeEventBus() {
        EventBus.getDefault().register(this)
    }

    private fun unsubscribeEventBus() {
        EventBus.getDefault().unregister(this)
    }

    // Treated as card detection. It resets both retry counters, wraps the card in a new HealthCard
    // and builds a chain that selects, checks the status, maps the application identifier to
    // CARD_TYPE, then reads the version file for the generation and yields both as a Pair.
    @Subscribe
    fun onPaceKeyEvent(event: RequestPaceKeyEvent) {

        Log.i(TAG, "RequestPaceKeyEvent on Thread " + Thread.currentThread())

        val card = event.card
        callback.onCardDetected()

        retryCount = 0
        cardTypeRetryCount = 0

        try {
            Log.i(TAG, "Creating new HealthCard")

            healthCard = HealthCard(card)

            val selectCommand =
                SelectCommand(
                    false,
                    true
                )
            val shortFileIdentifier = ShortFileIdentifier(Ef.Version2.SFID)
            val readCommand = ReadCommand(shortFileIdentifier, 0x00)

            // validate fails the chain on a non-success status before any parsing; the version
            // read runs inside flatMap, only after the type has been mapped.
            cardTypeReader =
                selectCommand.executeOn(healthCard)
                    .validate { Response.ResponseStatus.SUCCESS.validateResult(it) }
                    .map { it.responseData }
                    .map { FileControlParameter(it) }
                    .map { it.applicationIdentifier }
                    .map { ApplicationIdentifier(it) }
                    .map { extractCardType(it) }
                    .flatMap { cardType ->
                        readCommand.executeOn(healthCard)
                            .map { it.responseData }
                            .map { Version2.fromArray(it) }
                            .map { CardGenerationExtractor.getCardGeneration(it) }
                            .flatMap {
                                ResultOperation.unitRo(
                                    Pair(
                                        cardType,
                                        it
                                    )
                                )
                            }
                    }

            // Starts the chain; the callback keeps the event so the PACE key can be returned
            // through it.
            cardTypeReader.subscribe(CardTypeReaderCallback(event))


        } catch (e: BasicChannelException) {
            // Covers a BasicChannelException thrown anywhere in the try, including from subscribe;
            // it is only logged, and no callback method fires.
            Log.e(TAG, "Card can't be read", e)
        }
    }

    // Compares the AID's hex encoding with three fixed uppercase strings, so matching depends on
    // the encoder's letter case; any other AID yields UNKNOWN and ends in onNotHealthCard.
    private fun extractCardType(applicationIdentifier: ApplicationIdentifier): CARD_TYPE {
        return when (Hex.encodeHexString(applicationIdentifier.aid)) {
            "D2760001448000" -> CARD_TYPE.EGK
            "D27600014606" -> CARD_TYPE.SMCB
            "D27600014601" -> CARD_TYPE.HBA
            else -> CARD_TYPE.UNKNOWN
        }
    }

    @Subscribe
    fun onCardAbsentEvent(event: CardAbsentEvent?) {
        Log.i(TAG, "onCardAbsentEvent")
        callback.onCardRemoved()
    }

    /**
     * Method used by Cardlink Service to send a C-APDU
     *
     * @param command The command of type CommandApdu
     * @return Either the response from the card as a ResponseApdu or an ERROR
     */
    override fun sendCommandApdu(command: CommandApdu): IResponseApdu {

        // Any Exception from transmit, including CardException, is logged and turned into
        // ResponseApdu.ERROR, so callers get a response object instead of a throw.
        return try {
            if (healthCard != null) {

                val cardChannel: ICardChannel = healthCard!!.currentCardChannel
                transmit(cardChannel, command)

            } else {
                Log.w(TAG, "healthCard is null")
                ResponseApdu.ERROR
            }
        } catch (e: Exception) {
            Log.e(TAG, "Could not communicate with card", e)
            ResponseApdu.ERROR
        }

    }

    @Throws(CardException::class)
    private fun transmit(
        channel: ICardChannel,
        commandApdu: CommandApdu
    ): IResponseApdu {
        Log.i("NfcHandler", "Sending APDU on Thread " + Thread.currentThread())

        // Copies cla, ins, p1, p2, data and ne one to one into the reader library's class of the
        // same name, which is why it is fully qualified.
        val apdu = de.dranovia.ti.cardreader.provider.api.command.CommandApdu(
            commandApdu.cla,
            commandApdu.ins,
            commandApdu.p1,
            commandApdu.p2,
            commandApdu.data,
            commandApdu.ne
        )

        return ResponseApdu(channel.transmit(apdu).bytes)
    }

    enum class CARD_TYPE {
        EGK, HBA, SMCB, UNKNOWN
    }

    inner class CardTypeReaderCallback(val event: RequestPaceKeyEvent) :
        Subscriber<Pair<CARD_TYPE, CardGeneration>> {
        override fun onSuccess(value: Pair<CARD_TYPE, CardGeneration>) {
            Log.i(TAG, "Got card type ${value.left} and card generation ${value.right}")

            // Only EGK continues to PACE; HBA, SMCB and UNKNOWN end in onNotHealthCard. The
            // generation in value.right is logged but never branched on.
            if (value.left == CARD_TYPE.EGK) {
                Log.i(TAG, "Attempting trusted channel creation")
                // Starts a fresh negotiation on the current healthCard with the stored can.
                keyExchange = TrustedChannelPaceKeyExchange(healthCard, can).negotiatePaceKey()
                keyExchange.subscribe(KeyExchangeCallback(event))
            } else {
                Log.e(TAG, "Card type is not EGK! Card type is ${value.left}")
                callback.onNotHealthCard()
            }
        }

        override fun onError(t: Throwable) {
            Log.e(TAG, "Error when reading CardType or Version", t)

            // This is a post-increment check: failures seen at counts 0, 1, 2 and 3 resubscribe,
            // and the fifth failure, at count 4, reports onCardIOError, so each card gets at most
            // five attempts.
            if (cardTypeRetryCount++ >= 4) {
                callback.onCardIOError()
            } else {
                Log.d(TAG, "Retrying($cardTypeRetryCount) reading of card type and version...")
                cardTypeReader.subscribe(this)
            }
        }
    }


    inner class KeyExchangeCallback(val event: RequestPaceKeyEvent) : Subscriber<PaceKey> {
        override fun onSuccess(paceKey: PaceKey) {
            Log.i(TAG, "PACE auth successful on Thread " + Thread.currentThread())

            //Forward the paceKey to the sdk
            event.responseListener.handlePaceKey(paceKey)

            // The key goes to the event's listener first, so the trusted channel is reported only
            // after the key has been handed over.
            callback.onTrustedChannelEstablished()

        }

        override fun onError(t: Throwable) {
            Log.e(
                TAG,
                "PaceKey negotiation failed! on Thread " + Thread.currentThread() + t.message
            )

            // A message containing AUTHENTICATION_FAILURE ends at once in onAuthenticationFailed
            // with no retry; a null message skips retries and reaches onTrustedChannelFailed
            // through the elvis branch.
            t.message?.let { message ->
                if (message.contains("AUTHENTICATION_FAILURE")) {
                    callback.onAuthenticationFailed()
                } else {
                    // Retries the same way as the card-type read: counts 0 to 3 resubscribe, and
                    // the fifth failure, at count 4, gives onTrustedChannelFailed.
                    when (retryCount++ >= 4) {
                        true -> callback.onTrustedChannelFailed()
                        false -> {
                            Log.i(TAG, "Retrying trusted channel creation...")
                            keyExchange.subscribe(this)
                        }
                    }
                }
            } ?: callback.onTrustedChannelFailed()
        }
    }

}
