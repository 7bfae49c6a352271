/*
 * Covers four payment rules. The first is the total a PaymentBreakdown charges, in cents, with any
 * surcharge applied to subtotal plus tip plus tax. The second is when a refund breakdown is kept.
 * The third is how a refund transaction type is picked from the reader's supported list. The last
 * is how prepare status codes map to KoardPrepareStatus.
 */
package com.norvilia.merchant.sdk.internal.utils

import com.norvilia.merchant.sdk.domain.KoardPrepareStatus
import com.norvilia.merchant.sdk.domain.PaymentBreakdown
import com.norvilia.merchant.sdk.domain.Surcharge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class PaymentRulesTest {

    // 1000 + 100 tip + 80 tax = 1180 before any surcharge.
    private fun breakdown(surcharge: Surcharge?) =
        PaymentBreakdown(subtotal = 1000, tipAmount = 100, taxAmount = 80, surcharge = surcharge)

    @Test
    fun totalAmountCentsAddsTipTaxAndTheSurchargeRule() {
        // With no tip, tax or surcharge the total is just the subtotal.
        assertEquals(999, PaymentBreakdown(subtotal = 999).totalAmountCents())
        assertEquals(1180, breakdown(null).totalAmountCents())
        // 3% of 1180 is 35.4, rounded to 35.
        assertEquals(1215, breakdown(Surcharge(percentage = 3.0)).totalAmountCents())
        // 2.5% of 1190 is 29.75, rounded to 30.
        assertEquals(1220, PaymentBreakdown(subtotal = 1190, surcharge = Surcharge(percentage = 2.5)).totalAmountCents())
        // A fixed amount wins over a percentage; a negative one adds nothing.
        assertEquals(1230, breakdown(Surcharge(amount = 50, percentage = 10.0)).totalAmountCents())
        assertEquals(1180, breakdown(Surcharge(amount = -20)).totalAmountCents())
        // Bypass and percentages outside 0..100 add nothing.
        assertEquals(1180, breakdown(Surcharge(amount = 50, bypass = true)).totalAmountCents())
        assertEquals(1180, breakdown(Surcharge(percentage = 150.0)).totalAmountCents())
        assertEquals(1180, breakdown(Surcharge(percentage = -1.0)).totalAmountCents())
    }

    @Test
    fun refundBreakdownIsKeptOnlyWhenItsTotalMatchesTheAmount() {
        // 3% of 1180 rounds to 35, so this breakdown totals 1215.
        val withSurcharge = breakdown(Surcharge(percentage = 3.0))
        // A matching total returns the very same object, not a copy; a mismatch or a missing
        // breakdown gives null.
        assertSame(withSurcharge, sanitizeRefundBreakdown(1215, withSurcharge))
        assertNull(sanitizeRefundBreakdown(1180, withSurcharge))
        assertNull(sanitizeRefundBreakdown(1215, null))
    }

    @Test
    fun refundTypeIsChosenByCandidateOrderThenByNameAndDefaultsToRefund() {
        // No list means no restriction.
        assertTrue(ReaderTransactionTypeResolver.hasRefundType(emptyList()))
        // An empty list also resolves to the default "Refund".
        assertEquals("Refund", ReaderTransactionTypeResolver.resolveRefundType(emptyList()))
        // "Refund" is tried before "Return", whatever the reader's order; the reader's spelling is kept.
        assertEquals("REFUND", ReaderTransactionTypeResolver.resolveRefundType(listOf("Payment", "return", "REFUND")))
        // With only codes listed, "20" is picked rather than the first entry.
        assertEquals("20", ReaderTransactionTypeResolver.resolveRefundType(listOf("00", "20")))
        // Fallback ignores punctuation and case.
        assertEquals("Credit-Refund", ReaderTransactionTypeResolver.resolveRefundType(listOf("Payment", "Credit-Refund")))
        // Goods_Return counts as refund-like through the same name fallback.
        assertTrue(ReaderTransactionTypeResolver.hasRefundType(listOf("Goods_Return")))
        // Nothing refund-like: not supported, and the default name is used.
        assertFalse(ReaderTransactionTypeResolver.hasRefundType(listOf("Payment", "Sale")))
        assertEquals("Refund", ReaderTransactionTypeResolver.resolveRefundType(listOf("Payment", "Sale")))
    }

    @Test
    fun prepareStatusCodesMapToStepsErrorsOrUnknown() {
        // Codes 70 to 75 are the prepare steps and 80 through 199 are errors. Null, 69, 76 and 200
        // fall outside both ranges and give Unknown. Each result keeps the code it came from.
        val cases = mapOf(
            null to KoardPrepareStatus.Unknown(null),
            69 to KoardPrepareStatus.Unknown(69),
            70 to KoardPrepareStatus.Called(70),
            71 to KoardPrepareStatus.AuthenticationInProgress(71),
            72 to KoardPrepareStatus.AttestationInProgress(72),
            73 to KoardPrepareStatus.GettingConfigurations(73),
            74 to KoardPrepareStatus.ParsingConfigurations(74),
            75 to KoardPrepareStatus.Done(75),
            76 to KoardPrepareStatus.Unknown(76),
            80 to KoardPrepareStatus.Error(80),
            199 to KoardPrepareStatus.Error(199),
            200 to KoardPrepareStatus.Unknown(200),
        )
        // The code labels any failing case.
        cases.forEach { (code, expected) -> assertEquals("code $code", expected, KoardPrepareStatus.fromCode(code)) }
    }
}
