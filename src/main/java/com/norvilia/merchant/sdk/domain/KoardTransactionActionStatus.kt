/*
 * Closed set of three singleton states, so a when over this type needs no else branch.
 */
package com.norvilia.merchant.sdk.domain

sealed class KoardTransactionActionStatus {
    data object OnProgress: KoardTransactionActionStatus()
    data object OnFailure: KoardTransactionActionStatus()
    data object OnComplete: KoardTransactionActionStatus()
}
