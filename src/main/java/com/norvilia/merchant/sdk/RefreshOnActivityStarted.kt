/*
 * Runs when the app returns to the foreground: it re-checks tap readiness and, for an enrolled
 * device that can tap, restarts the thin client while recording progress in the shared readiness
 * state.
 */
package com.norvilia.merchant.sdk

import com.norvilia.merchant.sdk.domain.ThinClientState
import com.norvilia.merchant.sdk.internal.utils.KoardLog
import kotlinx.coroutines.flow.update

internal suspend fun KoardMerchantSdk.refreshOnActivityStarted() {
    try {
        // While a tap is in progress, returning early leaves readiness and thin-client state
        // untouched.
        if (hasActiveTapTransaction()) {
            KoardLog.d("App foregrounded during an active tap (kernel Online-PIN handoff) — skipping readiness refresh + thin-client restart")
            return
        }
        val canTapOnThisDevice = refreshReadinessChecks()
        // Starting is set before the restart and Started after it, whatever result holds; a device
        // that is not enrolled keeps its current thin-client state.
        if (isDeviceEnrolled() && canTapOnThisDevice) {
            _readinessState.update {
                it.copy(thinClientState = ThinClientState.Starting)
            }
            val result = startThinClientIfEnrolled()
            KoardLog.d("Restarted thin client on foreground: $result")
            _readinessState.update {
                it.copy(thinClientState = ThinClientState.Started)
            }
        } else if (isDeviceEnrolled() && !canTapOnThisDevice) {
            KoardLog.d("Device is enrolled but environment not ready (dev mode or kernel app issue), skipping thin client restart")
            _readinessState.update {
                it.copy(thinClientState = ThinClientState.NotStarted)
            }
        }
    } catch (e: Exception) {
        // Any exception, from the checks or the restart, ends in Failed carrying the exception
        // message.
        KoardLog.w(e, "Failed to refresh readiness checks on app foreground")
        _readinessState.update {
            it.copy(thinClientState = ThinClientState.Failed("Failed to restart: ${e.message}"))
        }
    }
}
