package com.norvilia.merchant.sdk.domain

/**
 * Result of the KiC eligibility check; eligible when the failure list is empty.
 */
data class KoardKiCEligibility(
    val isEligible: Boolean,
    val failureList: Set<Int>,
)
