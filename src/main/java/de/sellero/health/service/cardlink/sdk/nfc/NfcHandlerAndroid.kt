package de.sellero.health.service.cardlink.sdk.nfc

/**
 * Android binding of the common NFC factory.
 */
fun createNfcHandler(callback: INfcCallback): NfcHandler = NfcHandlerAndroid(callback)
