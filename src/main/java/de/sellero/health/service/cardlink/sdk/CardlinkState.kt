package de.sellero.health.service.cardlink.sdk

/**
 * Error is reported through the ERROR state alongside ICardlinkCallback.onError; the other entries
 * follow the order of the session flow.
 */
enum class CardlinkState {

    /** Waiting for request to create session.  */
    UNINITIALIZED,

    /** Session created, connecting to server.  */
    CONNECTING_TO_CARDLINK_SERVER,

    /** Connection to server established.  */
    CONNECTED_TO_CARDLINK_SERVER,

    /** Requesting SMS token.  */
    REQUESTING_SMS_TOKEN,

    /** Requesting SMS token was successful.  */
    WAITING_FOR_SMS_TOKEN,

    /** Verifying SMS Token.  */
    VERIFYING_SMS_TOKEN,

    /** SMS Token verified.  */
    VERIFIED_SMS_TOKEN,

    /** Waiting for card...  */
    WAITING_FOR_CARD,

    /** Card detected, but trusted channel not yet established.  */
    CARD_DETECTED,

    /** Trusted channel is established.  */
    TRUSTED_CHANNEL_ESTABLISHED,

    /** Reading initial data from card.  */
    READING_INITIAL_CARD_DATA,

    /** Sending initial card data to CardLink.  */
    SENDING_INITIAL_CARD_DATA_TO_CARDLINK,

    /** Authenticating with TI Connector.  */
    AUTHENTICATING_WITH_TI_CONNECTOR,

    /** Fetching prescriptions.  */
    FETCHING_PRESCRIPTIONS,

    /** Prescriptions fetched.  */
    FETCHED_PRESCRIPTIONS,

    /** Error.  */
    ERROR
}
