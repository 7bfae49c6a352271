package com.norvilia.merchant.sdk

import android.app.Activity
import android.app.Application
import androidx.annotation.WorkerThread
import com.norvilia.merchant.sdk.domain.KoardButtonProperties
import com.norvilia.merchant.sdk.domain.KoardEnvironment
import com.norvilia.merchant.sdk.domain.KoardError
import com.norvilia.merchant.sdk.domain.KoardErrorType
import com.norvilia.merchant.sdk.domain.KoardSdkReadiness
import com.norvilia.merchant.sdk.domain.KoardTransactionResponse
import com.norvilia.merchant.sdk.domain.PaymentBreakdown
import com.norvilia.merchant.sdk.domain.TransactionMetadata
import com.norvilia.merchant.sdk.domain.exception.KoardException
import com.norvilia.merchant.sdk.internal.utils.KoardLog
import com.norvilia.merchant.sdk.internal.utils.ThreadUtils
import com.pelvinex.kic.sdk.connector.data.Transaction
import com.pelvinex.kic.sdk.connector.service.KiCThinClient
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject
import java.util.UUID

class KoardMerchantSdk private constructor(
   private val application: Application,
   private val environment: KoardEnvironment,
   private val apiKeyFingerprint: String
) {


   private var currentTransaction: Transaction? = null
   private var currentTransactionAmount: Int = 0
   private var currentTransactionType: String = ""
   private var transactionTerminated: Boolean = false
   private var currentTransactionCancelRequested = false

   private val _readinessState = MutableStateFlow(
      KoardSdkReadiness.initial(environment = environment?.environmentName)
   )
   /**
    * Executes a sale transaction via the Tap to Pay (TTPR) flow.
    *
    * This method must be called from a worker thread; this is checked on entry.
    *
    * @param activity The current activity required for Visa's TTPR SDK
    * @param amount The transaction amount.
    * @param breakdown The breakdown of the final amount into its main components.
    * @param buttonProperties Optional button properties to pass to the Visa SDK. Ignored if null
    * or empty.
    * @param currency The currency of the transaction. ISO 4217 alpha-3 currency codes (e.g. USD,
    * EUR, GBP). Assumed to be USD by default.
    * @param eventId Optional event identifier recorded in the transaction metadata.
    * @param tapTimeoutMs Optional timeout duration in milliseconds. If positive, a tap timeout
    * timer is started for the flow.
    * @param transactionType The transaction type passed to the Visa SDK. "Payment" by default.
    * @param metadata Additional JSON metadata stored with the transaction metadata.
    * @return Flow of transaction responses
    * @throws KoardException if the SDK is not ready.
    */
   @WorkerThread
   @Suppress("unused")
   suspend fun sale(
      activity: Activity,
      amount: Int,
      breakdown: PaymentBreakdown? = null,
      buttonProperties: List<KoardButtonProperties>? = null,
      currency: String = "USD",
      eventId: String? = null,
      tapTimeoutMs: Long? = null,
      transactionType: String = "Payment",
      metadata: JSONObject? = null
   ): Flow<KoardTransactionResponse> {
      ThreadUtils.checkWorkerThread()
      // Readiness is refreshed before it is read, so the decision uses current checks rather than
      // a stale state.
      refreshReadinessChecks()
      val readiness = _readinessState.value
      readiness.notReadyReason()?.let { reason ->
         KoardLog.w("Rejecting transaction: SDK not ready (${readiness.statusMessage}).")
         // The not-ready reason becomes the error type, so callers can branch on it rather than
         // parse the message.
         throw KoardException(error = KoardError(message = "SDK not ready: ${readiness.statusMessage}", errorType = reason))
      }
      val locationId = requireActiveLocation("starting a transaction")
      requireNoActiveTapTransaction("Sale")
      val internalMetadata = TransactionMetadata(
         locationId = locationId,
         amountCents = amount,
         breakdown = breakdown,
         currency = currency,
         eventId = eventId,
         flowType = "sale",
         apiKeyFingerprint = this.apiKeyFingerprint,
         environment = environment.environmentName,
         metadata = metadata.toJsonObject()
      )
      val merchantCustomInfo = encodeTransactionMetadata(internalMetadata)
      // A fresh UUID is generated on every call, so retrying a sale never reuses a merchant
      // transaction ID.
      val merchantTransactionId = UUID.randomUUID().toString()
      // The amount is in cents and is passed as a plain integer string, e.g. 1250 becomes "1250"
      // for $12.50.
      val amountStr = amount.toString()
      KoardLog.d("Sale transaction: amount=$amount, currency=$currency, transactionType=$transactionType, eventId=$eventId")
      KoardLog.d("Merchant transaction ID: $merchantTransactionId")
      val transaction = Transaction(
         amount = amountStr,
         transactionType = transactionType,
         languageCode = "en",
         countryCode = "US",
         merchantTransactionID = merchantTransactionId
      ).apply {
         this.merchantCustomInfo = merchantCustomInfo
         // The alpha-3 code, e.g. "USD", is converted to its ISO 4217 numeric form.
         this.currencyCode = isoNumericCurrencyCode(currency)
         // A null or empty list leaves the Transaction's own button properties unchanged.
         buttonProperties?.takeIf { it.isNotEmpty() }?.let {
            this.buttonProperties = it.map { props -> toVisaButtonProperties(props) }
         }
      }
      // The per-transaction state is reset before the timer and tap flow start. The
      // active-transaction check above runs first, so an existing transaction is never silently
      // overwritten.
      currentTransaction = transaction
      currentTransactionAmount = amount
      currentTransactionType = transactionType
      transactionTerminated = false
      currentTransactionCancelRequested = false
      // Only a positive timeout starts the tap timer; null, zero or a negative value runs the flow
      // with no timer. It starts after the state reset above, so it applies to this transaction.
      tapTimeoutMs?.takeIf { it > 0 }?.let(::startTapTimeoutTimer)
      // A failure to enable the foreground service is only logged; the tap flow still starts.
      runCatching {
         val listener = KiCThinClient.getInstance()
         val ensure = listener.setForegroundService(true, application.applicationContext)
         KoardLog.d("Sale: ensured TTPR foreground service: statusCode=%s message=%s", ensure.statusCode, ensure.statusMessage)
      }.onFailure { t ->
         KoardLog.w(t, "Sale: setForegroundService(true) failed")
      }
      KoardLog.d("Transaction: amount=%s type=%s currency=%s merchantTxnId=%s", transaction.amount, transaction.transactionType, transaction.currencyCode, transaction.merchantTransactionID)
      return startKicTapFlow(activity, transaction, flowName = "Sale")
   }

   
   companion object {
      /**
       * Volatile so that a value set during initialization is seen by every thread that reads the
       * instance.
       */
      @Volatile private var _instance: KoardMerchantSdk? = null

      @JvmStatic
      @get:Synchronized
      @get:Suppress("unused")
      val instance: KoardMerchantSdk
         get() {
            // Throws instead of returning null when initialize() has not yet run.
            return _instance
               ?: throw KoardException(error = KoardError(message = "KoardMerchantSdk is not initialized. Call initialize() first.", errorType = KoardErrorType.SdkNotInitialized))
         }

   }

}
