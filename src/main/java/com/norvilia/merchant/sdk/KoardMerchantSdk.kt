package com.norvilia.merchant.sdk

import android.app.Application
import com.norvilia.merchant.sdk.domain.KoardEnvironment
import com.norvilia.merchant.sdk.domain.KoardLocation
import com.norvilia.merchant.sdk.domain.KoardSdkReadiness
import com.norvilia.merchant.sdk.internal.api.ApiKeyProvider
import com.norvilia.merchant.sdk.internal.api.MerchantsApi
import com.norvilia.merchant.sdk.internal.api.PaymentsApi
import com.norvilia.merchant.sdk.internal.api.repository.MerchantRepository
import com.norvilia.merchant.sdk.internal.api.repository.PaymentRepository
import com.norvilia.merchant.sdk.internal.utils.KoardTimeEventLogger
import com.pelvinex.kic.sdk.common.status.ConnectorStatus
import com.pelvinex.kic.sdk.common.status.EligibilityStatus
import com.pelvinex.kic.sdk.common.status.GeneralStatus
import com.pelvinex.kic.sdk.common.status.InitializeStatus
import com.pelvinex.kic.sdk.common.status.OnProgressStatus
import com.pelvinex.kic.sdk.common.status.PosStateStatus
import com.pelvinex.kic.sdk.common.status.SecurityStatus
import com.pelvinex.kic.sdk.common.status.ThinClientPrepareStatus
import com.pelvinex.kic.sdk.common.status.TransactionStatus
import com.pelvinex.kic.sdk.connector.data.Transaction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class KoardMerchantSdk private constructor(
    private val application: Application,
    private val environment: KoardEnvironment
) {

    /**
     * These lateinit fields throw UninitializedPropertyAccessException if read before they are
     * assigned. Callers must not touch them until setup has run.
     */
    private lateinit var sdkScope: CoroutineScope
    private var activityLifecycleCallbacks: Application.ActivityLifecycleCallbacks? = null
    private lateinit var apiKeyProvider: ApiKeyProvider
    private lateinit var merchantApiClient: MerchantsApi
    private lateinit var enrollmentApiClient: MerchantsApi
    private lateinit var paymentApiClient: PaymentsApi
    private lateinit var repository: MerchantRepository
    private lateinit var paymentRepository: PaymentRepository
    private lateinit var apiKeyFingerprint: String
    /**
     * This starts as an empty list rather than lateinit, so a read before any assignment gives no
     * locations instead of throwing.
     */
    private var locations: List<KoardLocation> = emptyList()
    private lateinit var timeEventLogger: KoardTimeEventLogger
    private var _isKernelAppInstalled: Boolean = false
    /**
     * This is null when no transaction is held. The amount, type and flags below start at 0,
     * DEFAULT_PAYMENT_TYPE and false.
     */
    private var currentTransaction: Transaction? = null
    private var currentTransactionAmount: Int = 0
    private var currentTransactionType: String = DEFAULT_PAYMENT_TYPE
    private var tapTimeoutJob: Job? = null
    private var transactionTerminated: Boolean = false
    private var currentTransactionCancelRequested: Boolean = false
    /**
     * Each MutableStateFlow is kept private and paired with a read-only StateFlow. Only this class
     * can emit, and outside readers see just the current value.
     */
    private lateinit var _readinessState: MutableStateFlow<KoardSdkReadiness>
    private lateinit var readinessState: StateFlow<KoardSdkReadiness>
    private lateinit var _activeLocation: MutableStateFlow<KoardLocation>
    private lateinit var activeLocation: StateFlow<KoardLocation>

    companion object {

        // Service key IDs per environment
        private const val SERVICE_KEY_AUTH_KID_UAT = "b4f69623"
        private const val SERVICE_KEY_ENC_KID_UAT = "6f936d4c"

        private const val SERVICE_KEY_AUTH_KID_PROD = "2888ad26"
        private const val SERVICE_KEY_ENC_KID_PROD = "a9a5d97a"

        // This is the transaction type used when none is chosen. currentTransactionType starts
        // with it.
        private const val DEFAULT_PAYMENT_TYPE = "Payment"

        // Kernel app package and its install request code
        private const val KERNEL_APP_PACKAGE = "com.pelvinex.kic.app.kernel"
        private const val KERNEL_APP_INSTALL_REQUEST_CODE = 3100

        /**
         * Maps Visa KIC display message IDs to their display text.
         * Keys are 2-digit hex codes.
         */
        private val KIC_DISPLAY_MESSAGE_IDS: Map<String, String> = mapOf(
            "03" to "Approved",
            "05" to "Cancel or Enter",
            "06" to "Card Error",
            "07" to "Not Authorized / Declined",
            "09" to "Please enter your PIN",
            "0A" to "Incorrect PIN",
            "0B" to "Insert Card",
            "0D" to "PIN OK",
            "0E" to "Please Wait",
            "0F" to "Processing Error",
            "10" to "Please remove card",
            "13" to "Please try again",
            "14" to "Welcome",
            "15" to "Present card",
            "16" to "Processing",
            "17" to "Card read OK",
            "18" to "Please insert or swipe card",
            "19" to "Please present one card only",
            "1A" to "Approved. Please Sign",
            "1B" to "Authorizing. Please Wait",
            "1C" to "Try another card",
            "1D" to "Please insert card",
            "1E" to "",
            "20" to "See Phone for instructions",
            "21" to "Present card again",
            "40" to "Practice Mode",
            "43" to "Partial Approval",
            "46" to "Cancelled for Device Security",
            "47" to "Cancelled",
            "48" to "Try another card - No contact interface",
            "49" to "Strong CVM",
            "4A" to "PIN Bypassed",
            "4C" to "PIN Not Provided",
            "4F" to "Transaction Not Allowed",
            "FF" to "Not applicable"
        )

        /**
         * All status codes from all Visa KIC status enums, labelled with the enum and entry name.
         */
        private val ALL_STATUS_CODES: Map<Int, String> by lazy {
            // Later puts overwrite earlier ones, so if two enums share a code, the label from the
            // enum iterated last wins. PosStateStatus goes last and takes precedence. Reordering
            // these lines can change which label a code gets.
            buildMap {
                OnProgressStatus.values().forEach { put(it.code, "OnProgress: ${it.name}") }
                ConnectorStatus.values().forEach { put(it.code, "Connector: ${it.name}") }
                SecurityStatus.values().forEach { put(it.code, "Security: ${it.name}") }
                ThinClientPrepareStatus.values().forEach { put(it.code, "ThinClientPrepare: ${it.name}") }
                GeneralStatus.values().forEach { put(it.code, "General: ${it.name}") }
                EligibilityStatus.values().forEach { put(it.code, "Eligibility: ${it.name}") }
                InitializeStatus.values().forEach { put(it.code, "Initialize: ${it.name}") }
                TransactionStatus.values().forEach { put(it.code, "Transaction: ${it.name}") }
                PosStateStatus.values().forEach { put(it.code, "PosState: ${it.name}") }
            }
        }

        // Volatile makes a write to the single instance visible to other threads at once.
        @Volatile
        private var instance: KoardMerchantSdk? = null

    }
}
