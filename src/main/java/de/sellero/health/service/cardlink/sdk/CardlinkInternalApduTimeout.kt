package de.sellero.health.service.cardlink.sdk

import kotlinx.coroutines.delay

/**
 * Waits 15 seconds for receiving prescriptions.
 *
 * In case that the Cardlink state is still [CardlinkState.FETCHING_PRESCRIPTIONS] after this time window
 * something went wrong and we're stopping the scan.
 */
internal suspend fun cardlinkApduExchangeTimeout() {
  delay(15000L)
  // Any state change during the wait, such as prescriptions arriving or the scan stopping, makes
  // this a no-op.
  if (CardlinkInternal.state == CardlinkState.FETCHING_PRESCRIPTIONS) {
    Log.log(LogLevel.ERROR, CardlinkInternal.tag, "Server timeout waiting for prescriptions, aborting scan", null)
    // Cleared before onError and stopScan run, so the field no longer points at this job, which is
    // about to finish.
    CardlinkInternal.prescriptionTimeoutJob = null
    CardlinkInternal.onError(
      CardlinkError.GENERAL_ERROR,
      "Server timeout waiting for prescriptions, aborting scan",
      CardlinkAction.START_SCAN
    )
    CardlinkInternal.stopScan()
  }
}
