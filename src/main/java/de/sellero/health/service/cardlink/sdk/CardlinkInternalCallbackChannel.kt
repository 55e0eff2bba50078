package de.sellero.health.service.cardlink.sdk

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach

/**
 * The loop processing the callback [Channel].
 *
 * Every callback to the SDK user provided [CardlinkCallback] is fed as `{ <code> }` into the
 * [channel] and executed here one after another until the channel is closed.
 */
internal suspend fun cardlinkCallbackChannelLoop(channel: Channel<() -> Unit>) {
  // Runs callbacks one at a time in send order; consumeEach returns when the channel closes and
  // cancels it if a callback throws.
  channel.consumeEach { it() }
}
