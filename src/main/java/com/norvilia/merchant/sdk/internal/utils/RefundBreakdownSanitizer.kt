/*
 * Keeps the breakdown only when its total in cents equals the amount, else null.
 */
package com.norvilia.merchant.sdk.internal.utils

import com.norvilia.merchant.sdk.domain.PaymentBreakdown

internal fun sanitizeRefundBreakdown(
    amount: Int,
    breakdown: PaymentBreakdown?
): PaymentBreakdown? {
    return breakdown?.takeIf { it.totalAmountCents() == amount }
}
