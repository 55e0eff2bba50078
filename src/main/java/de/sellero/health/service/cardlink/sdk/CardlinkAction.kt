package de.sellero.health.service.cardlink.sdk

/**
 * List of actions that can be performed by Cardlink SDK to inform user about expected action to take
 */
enum class CardlinkAction {
    /**
     * No further step is expected from the user.
     */
    NONE,
    INITIALIZE,
    VERIFY_SMS_TOKEN,
    START_SCAN,
    SHUTDOWN
}
