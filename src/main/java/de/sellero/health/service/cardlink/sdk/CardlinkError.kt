package de.sellero.health.service.cardlink.sdk

/**
 * List of possible errors that can occur during scanning flow
 */
enum class CardlinkError {
    FAILED_TO_CONNECT_TO_CARDLINK_SERVER,
    DISCONNECTED_FROM_CARDLINK_SERVER,

    /**
     * Reported with SHUTDOWN, since no action on this device can fix it.
     */
    NFC_HARDWARE_NOT_SUPPORTED,
    /**
     * Reported with START_SCAN, to be retried after the user enables NFC.
     */
    NFC_NOT_ENABLED,

    NOT_HEALTH_CARD,
    INVALID_CAN,
    WRONG_CAN,
    FAILED_TO_ESTABLISH_TRUSTED_CHANNEL,

    SMS_TOKEN_VERIFICATION_FAILED,
    SMS_TOKEN_EXPIRED,

    CARD_REMOVED,
    CARD_IO_ERROR,

    GENERAL_ERROR
}
