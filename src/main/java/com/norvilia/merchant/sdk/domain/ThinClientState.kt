package com.norvilia.merchant.sdk.domain

/**
 * Represents the lifecycle state of a thin client connection.
 *
 * - [NotStarted] — Not started.
 * - [Starting] — Starting.
 * - [Started] — Started.
 * - [Failed] — Failed, with an error message.
 */
sealed class ThinClientState {
    /** Not started. */
    object NotStarted : ThinClientState()

    /** Starting. */
    object Starting : ThinClientState()

    /** Started. */
    object Started: ThinClientState()

    /** Failed with the given error message. */
    data class Failed(val error: String) : ThinClientState()
}
