/*
 * Stand-in for the merchant's REST backend, a server that can't be had here. Test sources only:
 * the example and the tests point the SDK at it. A JDK HttpServer on 127.0.0.1 (port 0) serves the
 * MerchantsApi and PaymentsApi paths that the SDK's jobs call, plus POST /kernel/authorize for the
 * kernel app stand-in. Its state starts from stubs/backend-data.json; devices, session tokens and
 * transactions live in memory. Errors are HTTP statuses with a plain-text message body.
 */
package com.norvilia.merchant.backend

import com.norvilia.merchant.sdk.domain.TransactionMetadata
import com.norvilia.merchant.sdk.internal.api.RefundRequestModel
import com.norvilia.merchant.sdk.internal.api.dto.AccountResponseDto
import com.norvilia.merchant.sdk.internal.api.dto.AuthPaymentRequestDto
import com.norvilia.merchant.sdk.internal.api.dto.CapturePaymentRequestDto
import com.norvilia.merchant.sdk.internal.api.dto.ConfirmPaymentRequestDto
import com.norvilia.merchant.sdk.internal.api.dto.DeviceEnrollRequestDto
import com.norvilia.merchant.sdk.internal.api.dto.DeviceEnrollResponseDto
import com.norvilia.merchant.sdk.internal.api.dto.DeviceEnrollResponseKeyDetailDto
import com.norvilia.merchant.sdk.internal.api.dto.DeviceEnrollResponseKeyDto
import com.norvilia.merchant.sdk.internal.api.dto.DeviceUpdateRequestDto
import com.norvilia.merchant.sdk.internal.api.dto.LocationResponseDto
import com.norvilia.merchant.sdk.internal.api.dto.MerchantLoginRequestDto
import com.norvilia.merchant.sdk.internal.api.dto.MerchantLoginResponseDto
import com.norvilia.merchant.sdk.internal.api.dto.PaymentOperationResponseDto
import com.norvilia.merchant.sdk.internal.api.dto.RefundPaymentV2RequestDto
import com.norvilia.merchant.sdk.internal.api.dto.ReversePaymentRequestDto
import com.norvilia.merchant.sdk.internal.api.dto.SendReceiptRequestDto
import com.norvilia.merchant.sdk.internal.api.dto.TerminalConfigDto
import com.norvilia.merchant.sdk.internal.api.dto.TipAdjustRequestDto
import com.norvilia.merchant.sdk.internal.api.dto.TransactionDTO
import com.norvilia.merchant.sdk.internal.api.dto.TransactionResponseDTO
import com.norvilia.merchant.sdk.internal.api.dto.TransactionStatus
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.Base64
import java.util.Currency
import java.util.UUID
import kotlin.math.roundToInt

/**
 * Start with [start], point the SDK's environment at [baseUrl] (Retrofit needs "$baseUrl/"), log in
 * with [merchantCode]/[merchantPin] or [merchantAlias], and [stop] it at the end.
 */
class BackendStandIn private constructor(private val data: BackendData) {
    /** Requests run one at a time on the server's dispatcher thread, so the state needs no locks. */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val tokens = mutableSetOf<String>()
    private val devices = mutableMapOf<String, Device>()
    private val transactions = linkedMapOf<String, TransactionDTO>()

    /** No trailing slash, e.g. http://127.0.0.1:41234 */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"
    val apiKey: String get() = data.apiKey
    val merchantCode: String get() = data.merchant.code
    val merchantPin: String get() = data.merchant.pin
    val merchantAlias: String get() = data.merchant.alias

    /** The location the backend holds for an enrolled device, or null for an unknown one. */
    fun deviceLocation(vacDeviceId: String): String? = devices[vacDeviceId]?.locationId

    fun stop() = server.stop(0)

    private class Failure(val status: Int, message: String) : Exception(message)

    private fun fail(status: Int, message: String): Nothing = throw Failure(status, message)

    private class Device(val vacDeviceId: String, val deviceId: String, var locationId: String)

    init {
        server.createContext("/") { exchange ->
            val (status, body) = try {
                200 to route(exchange)
            } catch (e: Failure) {
                e.status to e.message!!
            } catch (e: IllegalArgumentException) {
                // Covers malformed JSON (SerializationException) and the require() checks below.
                400 to (e.message ?: "Bad request")
            } catch (e: Exception) {
                500 to "Internal error: $e"
            }
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", if (status == 200) "application/json" else "text/plain; charset=utf-8")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    private fun route(exchange: HttpExchange): String {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path.trimEnd('/')
        val seg = path.split('/').drop(1)
        val body = exchange.requestBody.readBytes().decodeToString()
        val headers = exchange.requestHeaders
        // The kernel app stand-in calls this one without the SDK's headers.
        if (method == "POST" && path == "/kernel/authorize") return encode(authorize(json.decodeFromString(body)))
        if (headers.getFirst("x-koard-apikey") != data.apiKey) fail(401, "Invalid API key")
        if (method == "POST" && path == "/v1/merchant/login") return encode(login(json.decodeFromString(body)))
        if (headers.getFirst("Authorization")?.removePrefix("Bearer ") !in tokens) fail(401, "Not logged in or session expired")
        when {
            method == "GET" && path == "/v1/merchant/account" -> return encode(data.account)
            method == "GET" && path == "/v1/merchant/locations" -> return encode(data.locations)
            method == "GET" && seg.size == 4 && path.startsWith("/v1/merchant/locations/") -> return encode(location(seg[3]))
            method == "GET" && seg.size == 4 && path.startsWith("/v1/merchant/terminals/") ->
                return encode(data.terminals.find { it.terminalId == seg[3] } ?: fail(404, "Terminal ${seg[3]} not found"))
            method == "POST" && path == "/v1/device/update" -> return updateDevice(json.decodeFromString(body))
        }
        // Everything below is scoped to the location named by X-Location-ID.
        val location = location(headers.getFirst("X-Location-ID") ?: fail(400, "X-Location-ID header is required"))
        return when {
            method == "POST" && path == "/v1/device/enroll" -> encode(enroll(json.decodeFromString(body), location))
            method == "GET" && path == "/v1/merchant/transactions" -> encode(list(query(exchange), location))
            method == "GET" && seg.size == 3 && path.startsWith("/v1/transactions/") -> encode(record(seg[2], location))
            method == "POST" && path == "/v1/merchant/receipts/contact" -> encode(sendReceipt(json.decodeFromString(body), location))
            method == "POST" && seg.size == 4 && seg[1] == "payments" -> {
                val t = record(seg[2], location)
                encode(when ("${seg[0]} ${seg[3]}") {
                    "v3 auth" -> incrementalAuth(t, json.decodeFromString<AuthPaymentRequestDto>(body))
                    "v1 reverse" -> reverse(t, json.decodeFromString<ReversePaymentRequestDto>(body))
                    "v4 capture" -> capture(t, json.decodeFromString<CapturePaymentRequestDto>(body))
                    "v1 adjust" -> adjustTip(t, json.decodeFromString<TipAdjustRequestDto>(body))
                    "v1 refund" -> json.decodeFromString<RefundRequestModel>(body).let { refund(t, it.amount, it.eventId, it.metadata) }
                    "v2 refund" -> refundV2(t, json.decodeFromString<RefundPaymentV2RequestDto>(body))
                    "v1 confirm" -> confirm(t, json.decodeFromString<ConfirmPaymentRequestDto>(body))
                    else -> fail(404, "No such endpoint: $method $path")
                })
            }
            else -> fail(404, "No such endpoint: $method $path")
        }
    }

    private fun login(request: MerchantLoginRequestDto): MerchantLoginResponseDto {
        val m = data.merchant
        val ok = if (request.alias != null) request.alias == m.alias else request.code == m.code && request.pin == m.pin
        if (!ok) fail(401, "Invalid merchant credentials")
        val token = UUID.randomUUID().toString().also { tokens += it }
        return MerchantLoginResponseDto(token, data.account.id, Instant.now().plusSeconds(3600).toString())
    }

    private fun location(id: String) = data.locations.find { it.id == id } ?: fail(404, "Location $id not found")

    private fun record(id: String, location: LocationResponseDto) =
        transactions[id]?.takeIf { it.locationId == location.id } ?: fail(404, "Transaction $id not found at location ${location.id}")

    private fun save(t: TransactionDTO) = t.also { transactions[it.transactionId] = it }

    private fun enroll(request: DeviceEnrollRequestDto, location: LocationResponseDto): DeviceEnrollResponseDto {
        require(request.cryptographicKeys.deviceCerts.isNotEmpty()) { "cryptographicKeys.deviceCerts must not be empty" }
        require(request.deviceInfo.id.isNotBlank()) { "deviceInfo.id is required" }
        // Enrolling the same device again keeps its vacDeviceId and moves it to this location.
        val device = devices.values.find { it.deviceId == request.deviceInfo.id }
            ?: Device("vac_" + UUID.randomUUID(), request.deviceInfo.id, location.id).also { devices[it.vacDeviceId] = it }
        device.locationId = location.id
        return DeviceEnrollResponseDto(
            vacDeviceId = device.vacDeviceId,
            deviceKeys = listOf("AUTHENTICITY", "ENCRYPTION").map { fn ->
                DeviceEnrollResponseKeyDto(fn, DeviceEnrollResponseKeyDetailDto("${fn.lowercase().take(4)}-${device.vacDeviceId.takeLast(8)}"))
            },
            xViaHint = request.xViaHint ?: "standin-${location.id}",
            xRandomValue = request.xRandomValue ?: UUID.randomUUID().toString().replace("-", ""),
        )
    }

    private fun updateDevice(request: DeviceUpdateRequestDto): String {
        val device = devices[request.vacDeviceId] ?: fail(404, "Device ${request.vacDeviceId} is not enrolled")
        device.locationId = location(request.newLocationId).id
        return "{}"
    }

    private fun sendReceipt(request: SendReceiptRequestDto, location: LocationResponseDto): PaymentOperationResponseDto {
        val t = record(request.transactionId, location)
        val to = listOfNotNull(request.email, request.phoneNumber).filter { it.isNotBlank() }
        require(to.isNotEmpty()) { "An email or a phone number is required" }
        return PaymentOperationResponseDto(true, "Receipt sent to ${to.joinToString(" and ")}", t.transactionId)
    }

    private fun list(q: Map<String, List<String>>, location: LocationResponseDto): TransactionResponseDTO {
        val limit = q["limit"]?.first()?.toInt() ?: 50
        val offset = q["offset"]?.first()?.toInt() ?: 0
        require(limit > 0 && offset >= 0) { "limit must be positive and offset not negative" }
        val rows = transactions.values.filter { t ->
            t.locationId == location.id &&
                q["event_id"]?.contains(t.eventId) != false &&
                q["types"]?.any { it.equals(t.transactionType, ignoreCase = true) } != false &&
                q["statuses"]?.contains(t.status?.name?.lowercase()) != false &&
                q["min_amount"]?.first()?.toInt()?.let { t.totalAmount >= it } != false &&
                q["max_amount"]?.first()?.toInt()?.let { t.totalAmount <= it } != false &&
                q["start_date"]?.first()?.toLong()?.let { t.createdAt >= it } != false &&
                q["end_date"]?.first()?.toLong()?.let { t.createdAt <= it } != false
        }
        // Stable sort over insertion order, so among equal times the newer record comes first when descending.
        val asc = rows.sortedBy { if (q["sort_by"]?.first() == "total_amount") it.totalAmount.toLong() else it.createdAt }
        val sorted = if (q["sort_order"]?.first() == "asc") asc else asc.reversed()
        return TransactionResponseDTO(limit, offset, offset / limit + 1, rows.size, sorted.drop(offset).take(limit))
    }

    /**
     * Creates the tap's transaction record: approved, or declined by the data file's rule (a tap of
     * its declinePan, or above its transactionLimit in cents). Only an enrolled device's tap is
     * taken; without merchantCustomInfo it is a sale at the location held for that device.
     */
    private fun authorize(request: KernelAuthorizeRequest): TransactionDTO {
        val device = devices[request.vacDeviceId] ?: fail(403, "Device ${request.vacDeviceId} is not enrolled")
        val meta = request.merchantCustomInfo?.let { json.decodeFromString<TransactionMetadata>(Base64.getDecoder().decode(it).decodeToString()) }
            ?: TransactionMetadata(
                device.locationId, request.amount, currency = currency(request.currencyCode ?: terminalOf(location(device.locationId))?.currencyCode),
                type = "sale", apiKeyFingerprint = "", env = "",
            )
        val location = data.locations.find { it.id == meta.locationId } ?: throw IllegalArgumentException("Unknown location ${meta.locationId}")
        val pan = request.card.pan
        require(pan.length in 12..19 && pan.all { it.isDigit() }) { "card.pan must be 12 to 19 digits" }
        require(request.amount > 0 && request.amount == meta.amount) { "amount ${request.amount} does not match merchantCustomInfo amount ${meta.amount}" }
        if (meta.type == "refund") {
            return refund(record(meta.transactionId ?: throw IllegalArgumentException("A refund needs transactionId"), location), request.amount, meta.eventId, meta.metadata)
        }
        meta.partialAuthTransactionId?.let { require(transactions[it]?.locationId == location.id) { "Unknown partialAuthTransactionId $it" } }
        val declined = pan == data.merchant.declinePan || request.amount > data.merchant.transactionLimit
        val breakdown = meta.breakdown
        val subtotal = breakdown?.subtotal ?: request.amount
        // A location that needs the customer's confirmation holds the surcharge until confirm.
        val surchargeRate = location.surchargeRate?.takeIf { location.surchargeConfirmationRequired == true && breakdown?.surcharge?.bypass != true && !declined }
        val terminal = terminalOf(location)
        return save(TransactionDTO(
            transactionId = "txn_" + UUID.randomUUID(),
            eventId = meta.eventId ?: ("evt_" + UUID.randomUUID()),
            mid = terminal?.mid ?: "",
            tid = terminal?.tid ?: "",
            processorMid = terminal?.mid ?: "",
            processorTid = terminal?.tid ?: "",
            accountId = location.accountId,
            processor = "standin",
            gateway = "standin",
            currency = meta.currency,
            locationId = location.id,
            subtotal = subtotal,
            tipAmount = breakdown?.tipAmount,
            tipType = breakdown?.tipType,
            taxAmount = breakdown?.taxAmount,
            taxRate = breakdown?.taxRate,
            totalAmount = request.amount,
            surchargeAmount = surchargeRate?.let { breakdown?.surcharge?.amount?.toDouble() ?: (subtotal * it / 100).roundToInt().toDouble() },
            surchargeRate = surchargeRate,
            createdAt = System.currentTimeMillis(),
            status = when {
                declined -> TransactionStatus.DECLINED
                surchargeRate != null -> TransactionStatus.SURCHARGE_PENDING
                meta.type == "auth" -> TransactionStatus.AUTHORIZED
                else -> TransactionStatus.CAPTURED
            },
            statusReason = if (declined) "Declined by issuer" else null,
            paymentMethod = "card_present",
            cardType = "credit",
            cardBrand = when (pan[0]) { '4' -> "visa"; '2', '5' -> "mastercard"; '3' -> "amex"; else -> "discover" },
            card = "**** " + pan.takeLast(4),
            additionalDetails = buildJsonObject {
                put("merchant_transaction_id", request.merchantTransactionId)
                meta.partialAuthTransactionId?.let { put("partial_auth_transaction_id", it) }
                meta.metadata?.let { put("metadata", it) }
            },
            processorResponseCode = if (declined) "05" else "00",
            processorResponseMessage = if (declined) "Do not honor" else "Approved",
            transactionType = meta.type,
            appleTransactionId = request.merchantTransactionId ?: "",
            readerIdentifier = "kernel-stand-in",
            merchantName = terminal?.merchantName,
        ))
    }

    private fun terminalOf(location: LocationResponseDto) = data.terminals.find { it.terminalId == location.terminalId }

    /** The ISO 4217 letter code of a numeric one, such as 840 for USD. */
    private fun currency(numericCode: String?) =
        Currency.getAvailableCurrencies().find { it.numericCode == numericCode?.toIntOrNull() }?.currencyCode
            ?: throw IllegalArgumentException("Unknown currency $numericCode")

    private fun requireStatus(t: TransactionDTO, vararg allowed: TransactionStatus) {
        if (t.status !in allowed) fail(409, "Transaction ${t.transactionId} is ${t.status?.name?.lowercase()}; needs ${allowed.joinToString(" or ") { it.name.lowercase() }}")
    }

    private fun incrementalAuth(t: TransactionDTO, request: AuthPaymentRequestDto): TransactionDTO {
        requireStatus(t, TransactionStatus.AUTHORIZED)
        require(request.amount > 0) { "amount must be positive" }
        return save(t.copy(subtotal = t.subtotal + request.amount, totalAmount = t.totalAmount + request.amount))
    }

    private fun reverse(t: TransactionDTO, request: ReversePaymentRequestDto): TransactionDTO {
        requireStatus(t, TransactionStatus.AUTHORIZED)
        val amount = request.amount ?: t.totalAmount
        require(amount in 1..t.totalAmount) { "Reverse amount $amount exceeds the authorized ${t.totalAmount}" }
        val left = t.totalAmount - amount
        return save(t.copy(totalAmount = left, reversed = (t.reversed ?: 0) + amount, status = if (left == 0) TransactionStatus.REVERSED else t.status))
    }

    private fun capture(t: TransactionDTO, request: CapturePaymentRequestDto): TransactionDTO {
        requireStatus(t, TransactionStatus.AUTHORIZED)
        val amount = request.amount ?: t.totalAmount
        require(amount in 1..t.totalAmount) { "Capture amount $amount exceeds the authorized ${t.totalAmount}" }
        val b = request.breakdown
        return save(t.copy(
            totalAmount = amount, status = TransactionStatus.CAPTURED, subtotal = b?.subtotal ?: t.subtotal,
            tipAmount = b?.tipAmount ?: t.tipAmount, tipType = b?.tipType ?: t.tipType, taxAmount = b?.taxAmount ?: t.taxAmount, taxRate = b?.taxRate ?: t.taxRate,
        ))
    }

    /** The total is recomputed as subtotal + tax + tip (+ an applied surcharge). */
    private fun adjustTip(t: TransactionDTO, request: TipAdjustRequestDto): TransactionDTO {
        requireStatus(t, TransactionStatus.AUTHORIZED, TransactionStatus.CAPTURED)
        val tip = when (request.type) {
            "fixed" -> requireNotNull(request.amount) { "A fixed tip needs amount" }
            "percentage" -> (t.subtotal * requireNotNull(request.percentage) { "A percentage tip needs percentage" } / 100).roundToInt()
            else -> throw IllegalArgumentException("Unknown tip type ${request.type}")
        }
        require(tip >= 0) { "Tip must not be negative" }
        val surcharge = if (t.surchargeApplied) (t.surchargeAmount ?: 0.0).roundToInt() else 0
        return save(t.copy(tipAmount = tip, tipType = request.type, totalAmount = t.subtotal + (t.taxAmount ?: 0) + tip + surcharge))
    }

    /** Records a new refund transaction and counts it against what is left of [t]. */
    private fun refund(t: TransactionDTO, amount: Int?, eventId: String?, metadata: JsonObject?): TransactionDTO {
        requireStatus(t, TransactionStatus.CAPTURED, TransactionStatus.SETTLED)
        val left = t.totalAmount - (t.refunded ?: 0)
        val refundAmount = amount ?: left
        require(refundAmount in 1..left) { "Refund amount $refundAmount exceeds the $left left to refund" }
        save(t.copy(refunded = (t.refunded ?: 0) + refundAmount, status = if (refundAmount == left) TransactionStatus.REFUNDED else t.status))
        return save(t.copy(
            transactionId = "txn_" + UUID.randomUUID(), eventId = eventId ?: ("evt_" + UUID.randomUUID()), transactionType = "refund",
            status = TransactionStatus.REFUNDED, subtotal = refundAmount, totalAmount = refundAmount, tipAmount = null, taxAmount = null,
            surchargeApplied = false, surchargeAmount = null, surchargeRate = null, refunded = null, reversed = null, createdAt = System.currentTimeMillis(),
            additionalDetails = buildJsonObject {
                put("refund_of", t.transactionId)
                metadata?.let { put("metadata", it) }
            },
        ))
    }

    private fun refundV2(t: TransactionDTO, request: RefundPaymentV2RequestDto): TransactionDTO {
        val general = request.cardReaderData?.generalCardData ?: request.emvGeneralData
        require(request.cardReaderData != null || (request.emvCardData != null && general != null)) {
            "refund_v2 requires card_reader_data, or both emv card and general data"
        }
        require(general!!.isNotEmpty() && general.all { it.isDigit() || it.uppercaseChar() in 'A'..'F' }) { "invalid general_card_data: not hex" }
        return refund(t, request.amount, request.eventId, request.metadata)
    }

    /** confirm = true adds the pending surcharge to the total; false cancels the payment. */
    private fun confirm(t: TransactionDTO, request: ConfirmPaymentRequestDto): TransactionDTO {
        requireStatus(t, TransactionStatus.SURCHARGE_PENDING)
        if (!request.confirm) return save(t.copy(status = TransactionStatus.CANCELED, statusReason = "Surcharge declined by customer"))
        return save(t.copy(
            surchargeApplied = true,
            totalAmount = t.totalAmount + (t.surchargeAmount ?: 0.0).roundToInt(),
            status = if (t.transactionType == "auth") TransactionStatus.AUTHORIZED else TransactionStatus.CAPTURED,
        ))
    }

    private fun query(exchange: HttpExchange): Map<String, List<String>> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .map { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8) }
            .groupBy({ it.first }, { it.second })

    @Serializable
    private class BackendData(
        val apiKey: String,
        val merchant: Merchant,
        val account: AccountResponseDto,
        val locations: List<LocationResponseDto>,
        val terminals: List<TerminalConfigDto>,
    )

    @Serializable
    private class Merchant(val code: String, val pin: String, val alias: String, val transactionLimit: Int, val declinePan: String)

    /** The kernel app stand-in's request; see the contract in the kernel stand-in. */
    @Serializable
    private class KernelAuthorizeRequest(
        val vacDeviceId: String? = null,
        val amount: Int,
        val currencyCode: String? = null,
        val transactionType: String? = null,
        val merchantTransactionId: String? = null,
        val merchantCustomInfo: String? = null,
        val card: Card,
    )

    @Serializable
    private class Card(val pan: String, val expiry: String? = null, val cardholderName: String? = null)

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        private inline fun <reified T> encode(value: T) = json.encodeToString(value)

        /** Loads the data file (relative to the project root, where Maven runs) and starts serving. */
        fun start(dataFile: File = File("stubs/backend-data.json")): BackendStandIn =
            BackendStandIn(json.decodeFromString(dataFile.readText())).also { it.server.start() }
    }
}
