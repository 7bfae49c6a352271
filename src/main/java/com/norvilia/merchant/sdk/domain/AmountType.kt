package com.norvilia.merchant.sdk.domain

/**
 * Enum representing valid amount types
 */
enum class AmountType {
    /**
     * Only these two values exist, so a `when` over them needs no else branch.
     */
    PERCENTAGE,
    FIXED
}
