/*
 * Models one page of transactions decoded by kotlinx.serialization, with its paging counters
 * beside the list.
 */
package com.norvilia.merchant.sdk.internal.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class TransactionResponseDTO(
    val limit: Int,
    val offset: Int,
    val page: Int,
    val total: Int,
    val transactions: List<TransactionDTO>
)
