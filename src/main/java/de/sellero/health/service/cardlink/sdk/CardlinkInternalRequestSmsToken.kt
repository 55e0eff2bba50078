package de.sellero.health.service.cardlink.sdk

import kotlinx.coroutines.delay

/**
 * Waits 1000 milliseconds for automatically providing
 * the bypass token.
 *
 * If we have entered the Cardlink state [CardlinkState.WAITING_FOR_SMS_TOKEN] then
 * we have requested to receive an SMS.
 *
 * Bypass code is `"123456"`.
 */
internal suspend fun requestSmsTokenBypass() {
  delay(1000L)
  // Acts only if the state is still WAITING_FOR_SMS_TOKEN after the delay; otherwise nothing
  // happens.
  if (CardlinkInternal.state == CardlinkState.WAITING_FOR_SMS_TOKEN) {
    Log.log(
      LogLevel.DEBUG,
      CardlinkInternal.tag,
      "Using bypass to get around SMS verification, verifying now with 123456",
      null
    )
    CardlinkInternal.verifySmsToken("123456")
  }
}
