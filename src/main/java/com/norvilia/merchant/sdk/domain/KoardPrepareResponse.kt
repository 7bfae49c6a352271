package com.norvilia.merchant.sdk.domain

/**
 * One prepare event: the mapped status and the raw status code it came from.
 */
data class KoardPrepareResponse(
    val status: KoardPrepareStatus,
    val statusCode: Int?,
)
