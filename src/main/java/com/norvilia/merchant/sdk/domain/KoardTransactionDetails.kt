/*
 * One page of transactions plus its limit, offset, page and total counts.
 */
package com.norvilia.merchant.sdk.domain

data class KoardTransactionDetails(
    val limit: Int,
    val offset: Int,
    val page: Int,
    val total: Int,
    val transactions: List<KoardTransaction>,
)
