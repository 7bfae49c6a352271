/*
 * Stand-in for the kernel app (package com.pelvinex.kic.app.kernel), the device-side host program
 * that reads the card and that the thin client binds to. It is not rebuilt here; this test-source
 * stand-in speaks the thin client's protocol (KiCThinClientImpl's MSG_ and KEY_ names, and the reply
 * keys that KernelMessageParser reads) on a Messenger whose Handler runs on its own HandlerThread,
 * and answers each request from the request and the device. Its card is the configured test card.
 * A tap payment is authorised at the merchant backend stand-in: POST {serverBaseUrl}/kernel/authorize
 * with {"vacDeviceId" (the enrolled device), "amount", "currencyCode", "transactionType",
 * "merchantTransactionId", "merchantCustomInfo", "card": {"pan", "expiry", "cardholderName"}}, and
 * the backend's transaction record (the JSON of its 200 answer) becomes the final reply's receipt.
 */
package com.pelvinex.kic.app.kernel

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.os.Messenger
import android.os.Parcelable
import com.pelvinex.kic.sdk.common.ipc.DisplayMessage
import com.pelvinex.kic.sdk.common.ipc.EligibilityResponseMessage
import com.pelvinex.kic.sdk.common.ipc.EnrolledResponseMessage
import com.pelvinex.kic.sdk.common.ipc.InitializeResponseMessage
import com.pelvinex.kic.sdk.common.ipc.PrepareResponseMessage
import com.pelvinex.kic.sdk.common.ipc.SetForegroundServiceResponseMessage
import com.pelvinex.kic.sdk.common.ipc.StartUpSdkResponseMessage
import com.pelvinex.kic.sdk.common.ipc.TransactionConfig
import com.pelvinex.kic.sdk.common.ipc.TransactionConfigResponseMessage
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import com.pelvinex.kic.sdk.common.ipc.UnenrollDeviceResponseMessage
import com.pelvinex.kic.sdk.common.status.EligibilityStatus
import com.pelvinex.kic.sdk.common.status.GeneralStatus
import com.pelvinex.kic.sdk.common.status.InitializeStatus
import com.pelvinex.kic.sdk.common.status.OnProgressStatus
import com.pelvinex.kic.sdk.common.status.PosStateStatus
import com.pelvinex.kic.sdk.common.status.ThinClientPrepareStatus
import com.pelvinex.kic.sdk.common.status.TransactionActionStatus
import com.pelvinex.kic.sdk.common.status.TransactionFinalStatus
import com.pelvinex.kic.sdk.common.status.TransactionStatus
import com.pelvinex.kic.sdk.common.status.UnenrollDeviceStatus
import com.pelvinex.kic.sdk.connector.data.Transaction
import com.pelvinex.kic.sdk.connector.service.KiCThinClient
import com.pelvinex.kic.sdk.connector.service.KiCThinClientImpl as Protocol
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import kotlin.concurrent.thread

/**
 * Start it with [install], which registers its binder for the kernel's service and marks the kernel
 * package installed; [stop] it at the end.
 */
class KernelAppStandIn(private val context: Context, val config: Config = Config()) {

    /** What the kernel is set up with: what it enrolls the device for, and the card it "reads". */
    data class Config(
        val transactionTypes: List<String> = listOf("Payment", "Refund"),
        val refundTransactionType: String = "Refund",
        val currencyCodes: List<String> = listOf("840", "124"),
        val countries: Map<String, String> = mapOf("840" to "United States", "124" to "Canada"),
        val languages: Map<String, String> = mapOf("en" to "English", "fr" to "French"),
        val supportedButtons: List<String> = listOf("Cancel"),
        val card: TestCard = TestCard(),
        /** How long the card takes to be presented after "Present card"; a cancel in that time aborts the tap. */
        val cardPresentedAfterMs: Long = 100,
    )

    data class TestCard(
        val pan: String = "4761739001010010",
        /** YYMM */
        val expiry: String = "2812",
        val cardholderName: String = "STAND-IN/TEST CARD",
    )

    private val handlerThread = HandlerThread("KernelAppStandIn").apply { start() }
    val messenger = Messenger(Handler(handlerThread.looper) { handle(it); true })
    private val http = OkHttpClient()

    @Volatile private var serverBaseUrl: String? = null
    @Volatile private var enrolledDeviceId: String? = null
    @Volatile private var started = false
    @Volatile private var runningTap: CountDownLatch? = null

    /** Stops the kernel, and drops the thin client's binding to it as a real service's death would. */
    fun stop() {
        runningTap?.countDown()
        handlerThread.quitSafely()
        KiCThinClient.getInstance().unbindKernelService(context)
    }

    /** Runs on the handler thread; the Message is recycled after this returns, so a tap copies what it needs. */
    private fun handle(request: Message) {
        val args = request.data.apply { classLoader = Transaction::class.java.classLoader }
        val replyTo = request.replyTo
        when (request.what) {
            Protocol.MSG_ELIGIBILITY -> reply(replyTo, REPLY_ELIGIBILITY, EligibilityResponseMessage(eligibilityFailures()))
            Protocol.MSG_INITIALIZE -> reply(replyTo, REPLY_INITIALIZATION, initialize(args))
            Protocol.MSG_ENROLL -> reply(replyTo, REPLY_ENROLL, enroll(args))
            Protocol.MSG_START_UP_SDK -> reply(replyTo, REPLY_START_UP_SDK, startUp())
            Protocol.MSG_SET_FOREGROUND -> {
                val enter = args.getBoolean(Protocol.KEY_FOREGROUND)
                reply(
                    replyTo,
                    if (enter) REPLY_ENTER_FOREGROUND else REPLY_EXIT_FOREGROUND,
                    SetForegroundServiceResponseMessage(statusMessage = if (enter) "Entered foreground" else "Left foreground"),
                )
            }
            Protocol.MSG_TRANSACTION_CONFIG -> reply(replyTo, REPLY_TRANSACTION_CONFIG, TransactionConfigResponseMessage(transactionConfig()))
            Protocol.MSG_PREPARE -> prepare(replyTo)
            Protocol.MSG_START_TRANSACTION -> {
                val transaction = args.getParcelable(Protocol.KEY_TRANSACTION, Transaction::class.java)
                val latch = CountDownLatch(1).also { runningTap = it }
                thread(name = "KernelAppStandIn-tap") { tap(replyTo, transaction, latch) }
            }
            Protocol.MSG_CANCEL_TRANSACTION -> runningTap?.countDown()
            Protocol.MSG_UNENROLL -> reply(replyTo, REPLY_UNENROLL, unenroll(args.getString(Protocol.KEY_VAC_DEVICE_ID)))
        }
    }

    private fun reply(replyTo: Messenger?, key: String, message: Parcelable) {
        replyTo?.send(Message.obtain().apply { data = Bundle().apply { putParcelable(key, message) } })
    }

    /** The EligibilityStatus codes of the checks this device fails. */
    private fun eligibilityFailures(): List<Int> = buildList {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) add(EligibilityStatus.UnsupportedOs.code)
        if (runCatching { KeyPairGenerator.getInstance("EC") }.isFailure) add(EligibilityStatus.ECEncryptionNotAvailable.code)
        if (runCatching { Cipher.getInstance("AES/GCM/NoPadding") }.isFailure) add(EligibilityStatus.AESEncryptionNotAvailable.code)
        if (runCatching { Cipher.getInstance("DESede/CBC/NoPadding") }.isFailure) add(EligibilityStatus.DESEncryptionNotAvailable.code)
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC)) add(EligibilityStatus.NfcNotAvailable.code)
    }

    /** Device certificates made from the server keys; refused without keys, and once already initialised. */
    private fun initialize(args: Bundle): InitializeResponseMessage {
        if (serverBaseUrl != null) {
            return InitializeResponseMessage(
                errorMessage = InitializeStatus.AlreadyEnrolled.code.toString(),
                extras = enrolledDeviceId?.let { mapOf("vacDeviceId" to it) },
            )
        }
        val encPub = args.getString(Protocol.KEY_SERVER_ENC_PUB)
        val authPub = args.getString(Protocol.KEY_SERVER_AUTH_PUB)
        val baseUrl = args.getString(Protocol.KEY_SERVER_BASE_URL)
        if (encPub.isNullOrBlank() || authPub.isNullOrBlank() || baseUrl.isNullOrBlank()) {
            return InitializeResponseMessage(errorMessage = InitializeStatus.ServerKeyEmpty.code.toString())
        }
        serverBaseUrl = baseUrl
        return InitializeResponseMessage(deviceCerts = listOf(deviceCert("ENCRYPTION", encPub), deviceCert("AUTHENTICITY", authPub)))
    }

    private fun deviceCert(use: String, serverKey: String): String {
        val keyHash = MessageDigest.getInstance("SHA-256").digest(serverKey.toByteArray())
            .joinToString("") { "%02x".format(it) }
        // The certificate is only the Base64 of a plain text line holding the use, Build.MODEL and
        // the SHA-256 hex of the server key string. Unlike a real certificate, it carries no
        // public key and no signature. The same server key always gives the same text on the same
        // model.
        val cert = "stand-in device certificate; use=$use; model=${Build.MODEL}; serverKeySha256=$keyHash"
        return Base64.getEncoder().encodeToString(cert.toByteArray())
    }

    private fun enroll(args: Bundle): EnrolledResponseMessage {
        val vacDeviceId = args.getString(Protocol.KEY_VAC_DEVICE_ID)
        val failure = when {
            serverBaseUrl == null -> ThinClientPrepareStatus.SdkInitNotDone.code
            vacDeviceId.isNullOrBlank() -> InitializeStatus.VacDeviceIdEmpty.code
            args.getString(Protocol.KEY_DEVICE_AUTH_PUB_KID).isNullOrBlank() -> InitializeStatus.DeviceAuthPubKidEmpty.code
            args.getString(Protocol.KEY_X_RANDOM_VALUE).isNullOrBlank() -> InitializeStatus.XRandomValueEmpty.code
            else -> null
        }
        if (failure != null) return EnrolledResponseMessage(statusCode = failure)
        enrolledDeviceId = vacDeviceId
        val checksums = transactionConfig()!!.checksums
        return EnrolledResponseMessage(
            vacDeviceId = vacDeviceId,
            currencyCodes = config.currencyCodes,
            countryCodes = config.countries.keys.toList(),
            transactionTypes = config.transactionTypes,
            checkSums = checksums,
            supportedLanguages = config.languages,
            supportedCountries = config.countries,
            supportedAdditionalServices = emptyList(),
            supportedAdditionalDetails = emptyList(),
            supportedButtons = config.supportedButtons,
        )
    }

    /** Null until the device is enrolled. */
    private fun transactionConfig(): TransactionConfig? {
        if (enrolledDeviceId == null) return null
        val lists = mapOf(
            "transactionTypes" to config.transactionTypes.toString(),
            "currencyCodes" to config.currencyCodes.toString(),
            "countries" to config.countries.toString(),
            "languages" to config.languages.toString(),
        )
        return TransactionConfig(
            transactionTypes = config.transactionTypes,
            currencyCodes = config.currencyCodes,
            supportedButtons = config.supportedButtons,
            supportedCountries = config.countries,
            supportedLanguages = config.languages,
            checksums = lists.mapValues { (_, value) -> sha256Hex(value).take(16) },
        )
    }

    private fun sha256Hex(value: String) =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun startUp(): StartUpSdkResponseMessage {
        if (enrolledDeviceId == null) return StartUpSdkResponseMessage(ThinClientPrepareStatus.SdkEnrollNotDone.code)
        started = true
        return StartUpSdkResponseMessage()
    }

    /** Statuses 70 to 75, or the state that stops prepare. */
    private fun prepare(replyTo: Messenger?) {
        val steps = when {
            serverBaseUrl == null -> listOf(ThinClientPrepareStatus.SdkInitNotDone)
            enrolledDeviceId == null -> listOf(ThinClientPrepareStatus.SdkEnrollNotDone)
            else -> ThinClientPrepareStatus.entries.filter {
                it.code in ThinClientPrepareStatus.Called.code..ThinClientPrepareStatus.Done.code
            }
        }
        steps.forEach { reply(replyTo, REPLY_PREPARE, PrepareResponseMessage(it.code)) }
    }

    private fun unenroll(vacDeviceId: String?): UnenrollDeviceResponseMessage {
        if (enrolledDeviceId != null && enrolledDeviceId != vacDeviceId) {
            return UnenrollDeviceResponseMessage(UnenrollDeviceStatus.Failure.code)
        }
        enrolledDeviceId = null
        serverBaseUrl = null
        started = false
        return UnenrollDeviceResponseMessage(UnenrollDeviceStatus.Success.code)
    }

    /** Runs on its own thread: ready for card, card detected, then the final reply. */
    private fun tap(replyTo: Messenger?, transaction: Transaction?, cancelled: CountDownLatch) {
        fun progress(status: Int, id: Int, text: String) = reply(
            replyTo, REPLY_TRANSACTION, TransactionResponseMessage(
                action = TransactionActionStatus.OnProgress.status,
                statusCode = status,
                displayMessagesList = listOf(DisplayMessage(id, text)),
            )
        )
        fun final(action: TransactionActionStatus, finalStatus: TransactionFinalStatus, status: Int?, id: Int, text: String,
                  transactionId: String? = null, receipt: String? = null, extras: Map<String, String>? = null) = reply(
            replyTo, REPLY_TRANSACTION, TransactionResponseMessage(
                action = action.status,
                statusCode = status,
                displayMessagesList = listOf(DisplayMessage(id, text)),
                finalStatus = finalStatus.status,
                transactionId = transactionId,
                receipt = receipt,
                extras = extras,
            )
        )

        val baseUrl = serverBaseUrl
        when {
            transaction == null || baseUrl == null || enrolledDeviceId == null || !started -> return final(
                TransactionActionStatus.OnFailure, TransactionFinalStatus.Failure,
                ThinClientPrepareStatus.SdkEnrollNotDone.code, 0x0F, "Processing Error",
            )
            transaction.transactionType !in config.transactionTypes ||
                (transaction.currencyCode != null && transaction.currencyCode !in config.currencyCodes) -> return final(
                TransactionActionStatus.OnFailure, TransactionFinalStatus.Failure, null, 0x4F, "Transaction Not Allowed",
            )
        }
        transaction!!
        progress(PosStateStatus.PosStateStart.code, 0x15, "Present card")
        if (cancelled.await(config.cardPresentedAfterMs, TimeUnit.MILLISECONDS)) {
            return final(
                TransactionActionStatus.OnFailure, TransactionFinalStatus.Abort,
                TransactionStatus.TransactionCancelled.code, 0x47, "Cancelled",
            )
        }
        progress(OnProgressStatus.CardDetected.code, 0x17, "Card read OK")
        val complete = PosStateStatus.PosStateComplete.code

        if (transaction.transactionType == config.refundTransactionType) {
            // No backend record: the SDK submits the refund with the card's read data.
            return final(
                TransactionActionStatus.OnComplete, TransactionFinalStatus.Approve, complete, 0x03, "Approved",
                transactionId = "kernel_" + UUID.randomUUID(), extras = cardReadData(transaction),
            )
        }

        val body = buildJsonObject {
            put("vacDeviceId", enrolledDeviceId)
            put("amount", transaction.amount.toInt())
            put("currencyCode", transaction.currencyCode)
            put("transactionType", transaction.transactionType)
            put("merchantTransactionId", transaction.merchantTransactionID)
            put("merchantCustomInfo", transaction.merchantCustomInfo)
            putJsonObject("card") {
                put("pan", config.card.pan)
                put("expiry", config.card.expiry)
                put("cardholderName", config.card.cardholderName)
            }
        }.toString()
        val request = Request.Builder()
            .url("$baseUrl/kernel/authorize")
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        val (code, answer) = try {
            http.newCall(request).execute().use { it.code to it.body!!.string() }
        } catch (e: IOException) {
            return final(
                TransactionActionStatus.OnFailure, TransactionFinalStatus.Failure,
                GeneralStatus.NoNetworkOrTimedOut.code, 0x0F, "Processing Error",
            )
        }
        if (code != 200) {
            return final(TransactionActionStatus.OnFailure, TransactionFinalStatus.Failure, null, 0x0F, "Processing Error: $answer")
        }
        val record = Json.parseToJsonElement(answer).jsonObject
        val recordId = record["transaction_id"]?.jsonPrimitive?.contentOrNull
        when (record["status"]?.jsonPrimitive?.contentOrNull) {
            "declined" -> final(
                TransactionActionStatus.OnComplete, TransactionFinalStatus.Decline, complete, 0x07, "Not Authorized / Declined",
                transactionId = recordId, receipt = answer,
            )
            "pending", "authorized", "captured", "settled", "surcharge_pending" -> final(
                TransactionActionStatus.OnComplete, TransactionFinalStatus.Approve, complete, 0x03, "Approved",
                transactionId = recordId, receipt = answer,
            )
            else -> final(
                TransactionActionStatus.OnFailure, TransactionFinalStatus.Failure, null, 0x0F, "Processing Error",
                transactionId = recordId, receipt = answer,
            )
        }
    }

    /**
     * The test card's read data, as the SDK's ReaderCardReadDataExtractor takes it: payment card
     * data (tag 57, track 2 equivalent), EMV general data (9F02 amount, 5F2A currency, 9A date,
     * 9C transaction type 20 = refund) and the outcome (1, approved offline for a refund).
     */
    private fun cardReadData(transaction: Transaction): Map<String, String> {
        val track2 = (config.card.pan + "D" + config.card.expiry + "201" + "0000000000").let { if (it.length % 2 == 1) it + "F" else it }
        val date = LocalDate.now().format(DateTimeFormatter.ofPattern("yyMMdd"))
        val currency = (transaction.currencyCode ?: config.currencyCodes.first()).padStart(4, '0')
        val general = tlv("9F02", transaction.amount.padStart(12, '0')) + tlv("5F2A", currency) + tlv("9A", date) + tlv("9C", "20")
        return mapOf(
            "paymentCardData" to tlv("57", track2),
            "generalCardData" to general,
            "outcome" to "1",
        )
    }

    private fun tlv(tag: String, valueHex: String) = tag + "%02X".format(valueHex.length / 2) + valueHex

    companion object {
        private const val REPLY_ELIGIBILITY = "PARCELABLE_KERNEL_MERCHANT_ELIGIBILITY"
        private const val REPLY_INITIALIZATION = "PARCELABLE_KERNEL_MERCHANT_INITIALIZATION"
        private const val REPLY_ENROLL = "PARCELABLE_KERNEL_MERCHANT_ENROLL"
        private const val REPLY_START_UP_SDK = "PARCELABLE_KERNEL_MERCHANT_START_UP_SDK"
        private const val REPLY_ENTER_FOREGROUND = "PARCELABLE_KERNEL_MERCHANT_ENTER_FOREGROUND"
        private const val REPLY_EXIT_FOREGROUND = "PARCELABLE_KERNEL_MERCHANT_EXIT_FOREGROUND"
        private const val REPLY_TRANSACTION_CONFIG = "PARCELABLE_KERNEL_MERCHANT_TRANSACTION_CONFIG"
        private const val REPLY_PREPARE = "PARCELABLE_KERNEL_MERCHANT_PREPARE"
        private const val REPLY_TRANSACTION = "PARCELABLE_KERNEL_MERCHANT_TRANSACTION"
        private const val REPLY_UNENROLL = "PARCELABLE_KERNEL_MERCHANT_CLEAN_APP_DATA_RESPONSE"

        /**
         * Starts a stand-in for [application]: marks the kernel package installed and registers the
         * stand-in's binder for the kernel's service, under Robolectric. The thin client's binding
         * is static and Robolectric keeps static state from test to test, so a binding to an
         * earlier stand-in is dropped first.
         */
        fun install(application: Application, config: Config = Config()): KernelAppStandIn {
            KiCThinClient.getInstance().unbindKernelService(application)
            val standIn = KernelAppStandIn(application, config)
            shadowOf(application.packageManager).installPackage(PackageInfo().apply { packageName = Protocol.KERNEL_APP_PACKAGE })
            shadowOf(application).setComponentNameAndServiceForBindService(
                ComponentName(Protocol.KERNEL_APP_PACKAGE, Protocol.KERNEL_SERVICE_CLASS),
                standIn.messenger.binder,
            )
            return standIn
        }
    }
}
