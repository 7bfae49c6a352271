/*
 * Maps the five final-status strings to objects and parses the string in a final reply back.
 */
package com.pelvinex.kic.sdk.common.status

/**
 * Final status of a transaction, carried by its final reply.
 */
sealed class TransactionFinalStatus(val status: String) {
    data object Approve : TransactionFinalStatus("Approve")
    data object Abort : TransactionFinalStatus("Abort")
    data object Decline : TransactionFinalStatus("Decline")
    data object Failure : TransactionFinalStatus("Failure")
    data object AltService : TransactionFinalStatus("AltService")

    companion object {
        /**
         * The match is exact and case-sensitive over the five statuses, so "approve" or an empty
         * string throws IllegalArgumentException.
         */
        fun fromStatus(status: String): TransactionFinalStatus =
            listOf(Approve, Abort, Decline, Failure, AltService).firstOrNull { it.status == status }
                ?: throw IllegalArgumentException("Unknown final status: $status")
    }
}
