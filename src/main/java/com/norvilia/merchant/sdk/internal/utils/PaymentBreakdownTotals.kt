/*
 * Totals a payment in cents as the subtotal plus any tip and tax, plus a surcharge. A negative
 * fixed surcharge counts as zero.
 */
package com.norvilia.merchant.sdk.internal.utils

import com.norvilia.merchant.sdk.domain.PaymentBreakdown
import kotlin.math.roundToInt

internal fun PaymentBreakdown.totalAmountCents(): Int {
    val base = subtotal + (tipAmount ?: 0) + (taxAmount ?: 0)

    val surchargeCents =
        when {
            surcharge == null -> 0
            surcharge.bypass -> 0
            surcharge.amount != null -> surcharge.amount.coerceAtLeast(0)
            // A fixed amount takes priority over a percentage. A base of 1000 at 2.5 percent
            // rounds 25.0 to 25, giving 1025. A percentage outside 0 to 100 adds nothing.
            surcharge.percentage != null ->
                if (surcharge.percentage in 0.0..100.0) {
                    (base * (surcharge.percentage / 100.0)).roundToInt()
                } else {
                    0
                }
            else -> 0
        }

    return base + surchargeCents
}
