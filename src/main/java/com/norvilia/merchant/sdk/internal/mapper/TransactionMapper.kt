/*
 * Converts API response DTOs into the SDK's domain models, one extension function per DTO type. A
 * transaction list maps each transaction in turn; each transaction defaults missing fields,
 * replaces a missing gateway response with an empty object, maps its status twice (to an enum and
 * to a display label), and flattens JSON objects into string maps. Locations, terminals and
 * accounts are copied field by field. Every function is pure and keeps no shared state, so the
 * functions can be called in any order.
 */
package com.norvilia.merchant.sdk.internal.mapper

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import com.norvilia.merchant.sdk.domain.KoardAccount
import com.norvilia.merchant.sdk.domain.KoardAdditionalDetails
import com.norvilia.merchant.sdk.domain.KoardGatewayTransaction
import com.norvilia.merchant.sdk.domain.KoardLocation
import com.norvilia.merchant.sdk.domain.KoardTerminal
import com.norvilia.merchant.sdk.domain.KoardTransaction
import com.norvilia.merchant.sdk.domain.KoardTransactionDetails
import com.norvilia.merchant.sdk.domain.KoardTransactionStatus
import com.norvilia.merchant.sdk.internal.api.dto.AccountResponseDto
import com.norvilia.merchant.sdk.internal.api.dto.GatewayTransactionResponseDTO
import com.norvilia.merchant.sdk.internal.api.dto.LocationResponseDto
import com.norvilia.merchant.sdk.internal.api.dto.TerminalConfigDto
import com.norvilia.merchant.sdk.internal.api.dto.TransactionDTO
import com.norvilia.merchant.sdk.internal.api.dto.TransactionResponseDTO
import com.norvilia.merchant.sdk.internal.api.dto.TransactionStatus

/**
 * Missing text fields become "" and missing amounts, rates and counters become 0 or 0.0. Other
 * fields keep their nullability.
 */
fun TransactionDTO.toDomain(): KoardTransaction {
    // The status is mapped twice: to the domain enum and to the human-readable label in
    // simplifiedStatus. Each history entry is flattened to a string map; a null history stays
    // null, and an empty list stays empty.
    return KoardTransaction(
        accountId = accountId,
        additionalDetails = additionalDetails?.toDomain(),
        appleTransactionId = appleTransactionId,
        card = card,
        cardBrand = cardBrand,
        cardType = cardType,
        createdAt = createdAt,
        currency = currency,
        deviceId = deviceId ?: "",
        eventId = eventId,
        gateway = gateway ?: "",
        gatewayTransactionId = gatewayTransactionId ?: "",
        gatewayTransactionResponse = gatewayTransactionResponse.toDomain(),
        locationId = locationId ?: "",
        merchantName = merchantName ?: "",
        mid = mid,
        ownerId = ownerId,
        parentAccountIds = parentAccountIds,
        paymentMethod = paymentMethod,
        processor = processor ?: "",
        processorMid = processorMid,
        processorResponseCode = processorResponseCode ?: "",
        processorResponseMessage = processorResponseMessage ?: "",
        processorTid = processorTid,
        readerIdentifier = readerIdentifier,
        refunded = refunded ?: 0,
        reversed = reversed ?: 0,
        status = status.toDomain(),
        statusReason = statusReason ?: "",
        subtotal = subtotal,
        surchargeAmount = surchargeAmount ?: 0.0,
        surchargeApplied = surchargeApplied,
        surchargeRate = surchargeRate ?: 0.0,
        taxAmount = taxAmount ?: 0,
        taxRate = taxRate ?: 0.0,
        tid = tid,
        tipAmount = tipAmount ?: 0,
        tipType = tipType ?: "",
        totalAmount = totalAmount,
        transactionId = transactionId,
        transactionType = transactionType ?: "",
        simplifiedStatus = status.toDisplayStatus(),
        batchId = batchId,
        history = history?.map { it.toStringMap() },
        deviceType = deviceType
    )
}

/**
 * Keys are kept as they are, and each value goes through asDisplayString. For example,
 * {"a":"x","n":5,"b":null} becomes {a=x, n=5, b=}. Nested objects and arrays keep their JSON text
 * as the value.
 */
private fun JsonObject.toStringMap(): Map<String, String> =
    this.entries.associate { (key, value) -> key to value.asDisplayString() }

/**
 * The nullable receiver lets a caller pass the DTO field directly.
 */
private fun GatewayTransactionResponseDTO?.toDomain(): KoardGatewayTransaction {
    // A missing gateway response becomes EMPTY instead of null, so the transaction always carries
    // a gateway object.
    if (this == null) return KoardGatewayTransaction.EMPTY
    
    // Every field gets the same defaults as the transaction: "" for text and 0 for the authorized
    // amount.
    return KoardGatewayTransaction(
        approvalCode = approvalCode ?: "",
        authorizedAmount = authorizedAmount ?: 0,
        currency = currency ?: "",
        processorResponseCode = processorResponseCode ?: "",
        responseCode = responseCode ?: "",
        responseMessage = responseMessage ?: "",
        status = status ?: "",
        type = type ?: ""
    )
}

/**
 * Paging values are copied unchanged. Transactions are mapped in their original order, so an empty
 * page gives an empty list.
 */
internal fun TransactionResponseDTO.toDomain(): KoardTransactionDetails {
    return KoardTransactionDetails(
        limit = limit,
        offset = offset,
        page = page,
        total = total,
        transactions = transactions.map { it.toDomain() }
    )
}

private fun TransactionStatus?.toDomain(): KoardTransactionStatus {

    // The when has no else branch. Because it is used as an expression, it must cover every
    // TransactionStatus case and null, so a new case will not compile until it is mapped here.
    return when(this) {
        TransactionStatus.PENDING -> KoardTransactionStatus.PENDING
        TransactionStatus.SURCHARGE_PENDING -> KoardTransactionStatus.SURCHARGE_PENDING
        TransactionStatus.AUTHORIZED -> KoardTransactionStatus.AUTHORIZED
        TransactionStatus.CAPTURED -> KoardTransactionStatus.CAPTURED
        TransactionStatus.SETTLED -> KoardTransactionStatus.SETTLED
        TransactionStatus.DECLINED -> KoardTransactionStatus.DECLINED
        TransactionStatus.REFUNDED -> KoardTransactionStatus.REFUNDED
        TransactionStatus.REVERSED -> KoardTransactionStatus.REVERSED
        TransactionStatus.CANCELED -> KoardTransactionStatus.CANCELED
        TransactionStatus.ERROR -> KoardTransactionStatus.ERROR
        // A missing status maps to UNKNOWN instead of failing.
        null -> KoardTransactionStatus.UNKNOWN
    }
}

private fun TransactionStatus?.toDisplayStatus(): String {
    return when (this) {
        TransactionStatus.PENDING -> "Pending"
        TransactionStatus.SURCHARGE_PENDING -> "Surcharge Pending"
        TransactionStatus.AUTHORIZED -> "Authorized"
        // CAPTURED is the one case whose label differs from its name: it is shown as "Approved".
        TransactionStatus.CAPTURED -> "Approved"
        TransactionStatus.SETTLED -> "Settled"
        TransactionStatus.DECLINED -> "Declined"
        TransactionStatus.REFUNDED -> "Refunded"
        TransactionStatus.REVERSED -> "Reversed"
        TransactionStatus.CANCELED -> "Canceled"
        TransactionStatus.ERROR -> "Error"
        null -> "Unknown"
    }
}

/**
 * Unlike the gateway response, absent additional details stay null, with no empty default object.
 */
private fun JsonObject?.toDomain(): KoardAdditionalDetails? =
    this?.let { KoardAdditionalDetails(it.toStringMap()) }

/** Renders a [JsonElement] as user-facing text without KotlinX quoting strings. */
private fun JsonElement.asDisplayString(): String =
    when (this) {
        // JsonNull is itself a JsonPrimitive, so it is matched first.
        JsonNull -> ""
        is JsonPrimitive -> when {
            // content returns the raw string, so "abc" in JSON yields abc with no quotes.
            // Non-string primitives are tried as boolean, then long, then double. This keeps true
            // as true, 42 as 42 and 1.5 as 1.5. Anything that none of these parse falls back to
            // its JSON text.
            isString -> content
            else -> booleanOrNull?.toString()
                ?: longOrNull?.toString()
                ?: doubleOrNull?.toString()
                ?: toString()
        }
        else -> toString()
    }

/**
 * Fields are copied one-to-one with no defaults, so any nullability comes straight from the DTO.
 */
internal fun LocationResponseDto.toDomain(): KoardLocation =
    KoardLocation(
        id = id,
        name = name,
        description = description,
        accountId = accountId,
        terminalId = terminalId,
        processorConfigId = processorConfigId,
        surchargeRate = surchargeRate,
        surchargeConfirmationRequired = surchargeConfirmationRequired,
        surchargeBasis = surchargeBasis,
        taxRate = taxRate,
        taxBasis = taxBasis,
    )

/**
 * The var sheet, batching and metadata objects are flattened to string maps, and each one stays
 * null when absent.
 */
internal fun TerminalConfigDto.toDomain(): KoardTerminal =
    KoardTerminal(
        terminalId = terminalId,
        name = name,
        description = description,
        accountId = accountId,
        merchantName = merchantName,
        mid = mid,
        tid = tid,
        storeNumber = storeNumber,
        bin = bin,
        vid = vid,
        agentBankNumber = agentBankNumber,
        merchantCategoryCode = merchantCategoryCode,
        terminalCapability = terminalCapability,
        currencyCode = currencyCode,
        countryCode = countryCode,
        processorConfigId = processorConfigId,
        status = status,
        createdAt = createdAt,
        updatedAt = updatedAt,
        deletedAt = deletedAt,
        surchargeRate = surchargeRate,
        surchargeConfirmationRequired = surchargeConfirmationRequired,
        surchargeBasis = surchargeBasis,
        taxRate = taxRate,
        taxBasis = taxBasis,
        varSheet = varSheet?.toStringMap(),
        batching = batching?.toStringMap(),
        metadata = metadata?.toStringMap(),
    )

/**
 * Like the location mapping, this is a straight copy with no defaults. Surcharge and tax settings
 * pass through unchanged.
 */
internal fun AccountResponseDto.toDomain(): KoardAccount =
    KoardAccount(
        id = id,
        name = name,
        description = description,
        businessType = businessType,
        contactEmail = contactEmail,
        contactPhone = contactPhone,
        status = status,
        merchantId = merchantId,
        createdAt = createdAt,
        surchargeRate = surchargeRate,
        surchargeConfirmationRequired = surchargeConfirmationRequired,
        surchargeBasis = surchargeBasis,
        taxRate = taxRate,
        taxBasis = taxBasis,
    )
