/*
 * Closed set of status values: five singletons plus Unknown, which keeps the raw string, so a when
 * over this type needs no else branch.
 */
package com.norvilia.merchant.sdk.domain

sealed class KoardTransactionFinalStatus {
    data object Approve : KoardTransactionFinalStatus()

    data object Abort : KoardTransactionFinalStatus()

    data object Decline : KoardTransactionFinalStatus()

    data object Failure : KoardTransactionFinalStatus()

    data object AltService : KoardTransactionFinalStatus()

    data class Unknown(
        val rawStatus: String,
    ) : KoardTransactionFinalStatus()
}
