/*
 * Maps the three reply action strings to objects and parses them back.
 */
package com.pelvinex.kic.sdk.common.status

/**
 * Action of a transaction reply: progress, or the final OnComplete / OnFailure.
 */
sealed class TransactionActionStatus(val status: String) {
    data object OnProgress : TransactionActionStatus("OnProgress")
    data object OnFailure : TransactionActionStatus("OnFailure")
    data object OnComplete : TransactionActionStatus("OnComplete")

    companion object {
        /**
         * The match is exact and case-sensitive, so "onprogress" or any unknown string throws
         * IllegalArgumentException instead of returning null.
         */
        fun fromStringToStatus(status: String): TransactionActionStatus =
            listOf(OnProgress, OnFailure, OnComplete).firstOrNull { it.status == status }
                ?: throw IllegalArgumentException("Unknown action status: $status")
    }
}
