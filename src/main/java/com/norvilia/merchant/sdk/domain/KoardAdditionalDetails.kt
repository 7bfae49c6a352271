package com.norvilia.merchant.sdk.domain

/**
 * Data class representing additional details for Koard
 */
data class KoardAdditionalDetails(
    val data: Map<String, String>
)
