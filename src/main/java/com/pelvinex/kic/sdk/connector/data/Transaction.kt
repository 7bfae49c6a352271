package com.pelvinex.kic.sdk.connector.data

import android.os.Parcelable
import com.pelvinex.kic.sdk.common.ipc.ButtonProperties
import kotlinx.parcelize.Parcelize

/**
 * A transaction sent to the kernel.
 *
 * @param [amount] amount in minor units, as digits
 * @param [transactionType] one of the enrolled transaction types
 * @param [purchaseDescription] what is bought, as the tap screen may show it
 * @param [languageCode] ISO language of the tap screen
 * @param [countryCode] ISO country of the merchant
 * @param [merchantTransactionID] the merchant's id of this transaction
 */
@Parcelize
data class Transaction(
    val amount: String,
    val transactionType: String = "Payment",
    val purchaseDescription: String? = null,
    val languageCode: String,
    val countryCode: String,
    val merchantTransactionID: String,
    var merchantCustomInfo: String? = null,
    var currencyCode: String? = null,
    var buttonProperties: List<ButtonProperties>? = null,
) : Parcelable
