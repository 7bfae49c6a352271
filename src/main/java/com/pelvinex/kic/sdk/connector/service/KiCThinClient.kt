package com.pelvinex.kic.sdk.connector.service

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Bundle
import android.provider.Settings
import com.pelvinex.kic.sdk.common.ipc.EnrolledResponseMessage
import com.pelvinex.kic.sdk.common.ipc.InitializeResponseMessage
import com.pelvinex.kic.sdk.common.ipc.PrepareResponseMessage
import com.pelvinex.kic.sdk.common.ipc.SetForegroundServiceResponseMessage
import com.pelvinex.kic.sdk.common.ipc.StartUpSdkResponseMessage
import com.pelvinex.kic.sdk.common.ipc.TransactionConfigResponseMessage
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import com.pelvinex.kic.sdk.common.ipc.UnenrollDeviceResponseMessage
import com.pelvinex.kic.sdk.common.status.ConnectorStatus
import com.pelvinex.kic.sdk.common.status.SecurityStatus
import com.pelvinex.kic.sdk.common.status.ThinClientPrepareStatus
import com.pelvinex.kic.sdk.connector.data.AboutDevice
import com.pelvinex.kic.sdk.connector.data.EnrollmentConfig
import com.pelvinex.kic.sdk.connector.data.KiCSdkException
import com.pelvinex.kic.sdk.connector.data.MerchantConfig
import com.pelvinex.kic.sdk.connector.data.Transaction
import com.pelvinex.kic.sdk.connector.message.KernelMessageParser
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow

/**
 * The merchant app's side of the kernel app. Each call is a request to the kernel's bound service
 * (see [KiCThinClientImpl]); a failure the kernel reports is thrown as [KiCSdkException] whose
 * errorMessage is the numeric code, except where the answer carries it (init, enroll, foreground).
 */
class KiCThinClient private constructor() {

    companion object {
        private val INSTANCE = KiCThinClient()

        @JvmStatic
        fun getInstance(): KiCThinClient = INSTANCE

        private const val NFC_READER_FLAGS = NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or
            NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK
    }

    /**
     * Needs no round trip: installed comes from the package manager, and the status code is null,
     * or 2000 when developer options are on.
     */
    fun isKernelAppInstalled(context: Context): AboutDevice {
        val installed = try {
            context.packageManager.getPackageInfo(KiCThinClientImpl.KERNEL_APP_PACKAGE, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
        val developerMode = Settings.Global.getInt(
            context.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0
        ) == 1
        return AboutDevice(installed, if (developerMode) SecurityStatus.DeveloperModeEnabled.code else null)
    }

    /** Returns "FailureList": the set of EligibilityStatus codes the device fails, empty when eligible. */
    suspend fun getKiCEligibility(context: Context): Map<String, Any?> {
        val message = KiCThinClientImpl.call(
            context, KiCThinClientImpl.MSG_ELIGIBILITY, Bundle(), KernelMessageParser::parseEligibilityResponseMessage
        )
        return mapOf("FailureList" to message.failureList.toSet())
    }

    /** Initialises the kernel for [merchantConfig]; the answer holds the device certificates, or the failure code in its errorMessage. */
    suspend fun init(context: Context, merchantConfig: MerchantConfig): InitializeResponseMessage {
        val args = Bundle().apply {
            putString(KiCThinClientImpl.KEY_SERVER_BASE_URL, merchantConfig.serverBaseUrl)
            putString(KiCThinClientImpl.KEY_SERVER_ENC_PUB, merchantConfig.serverEncPub)
            putString(KiCThinClientImpl.KEY_SERVER_AUTH_PUB, merchantConfig.serverAuthPub)
            putString(KiCThinClientImpl.KEY_ISO_LANGUAGE, merchantConfig.isoLanguage)
            putString(KiCThinClientImpl.KEY_ISO_COUNTRY, merchantConfig.isoCountry)
        }
        return KiCThinClientImpl.call(
            context, KiCThinClientImpl.MSG_INITIALIZE, args, KernelMessageParser::parseInitializeResponseMessage
        )
    }

    /** Enrolls the device with the kernel; the answer holds what the enrolled device supports, or the refusal's statusCode. */
    suspend fun enrollDevice(context: Context, enrollmentConfig: EnrollmentConfig): EnrolledResponseMessage {
        val args = Bundle().apply {
            putString(KiCThinClientImpl.KEY_VAC_DEVICE_ID, enrollmentConfig.vacDeviceId)
            putString(KiCThinClientImpl.KEY_DEVICE_AUTH_PUB_KID, enrollmentConfig.deviceAuthPubKID)
            putString(KiCThinClientImpl.KEY_X_VIA_HINT, enrollmentConfig.xViaHint)
            putString(KiCThinClientImpl.KEY_X_RANDOM_VALUE, enrollmentConfig.xRandomValue)
        }
        return KiCThinClientImpl.call(
            context, KiCThinClientImpl.MSG_ENROLL, args, KernelMessageParser::parseEnrolledResponseMessage
        )
    }

    /** Starts the kernel's SDK for the enrolled device. */
    suspend fun startUpSdk(context: Context): StartUpSdkResponseMessage {
        val message = KiCThinClientImpl.call(
            context, KiCThinClientImpl.MSG_START_UP_SDK, Bundle(), KernelMessageParser::parseStartUpSdkResponseMessage
        ) ?: throw parseError()
        failOn(message.statusCode)
        return message
    }

    /** Moves the kernel's service into ([enable]) or out of the foreground; a refusal is the answer's statusCode. */
    suspend fun setForegroundService(enable: Boolean, context: Context): SetForegroundServiceResponseMessage =
        KiCThinClientImpl.call(
            context,
            KiCThinClientImpl.MSG_SET_FOREGROUND,
            Bundle().apply { putBoolean(KiCThinClientImpl.KEY_FOREGROUND, enable) },
            if (enable) {
                KernelMessageParser::parseEnterForegroundServiceResponseMessage
            } else {
                KernelMessageParser::parseExitForegroundServiceResponseMessage
            },
        ) ?: throw parseError()

    suspend fun getTransactionConfig(context: Context): TransactionConfigResponseMessage =
        KiCThinClientImpl.call(
            context,
            KiCThinClientImpl.MSG_TRANSACTION_CONFIG,
            Bundle(),
            KernelMessageParser::parseTransactionConfigResponseMessage,
        ) ?: throw parseError()

    /** The replies of one tap transaction, up to the final one (OnComplete or OnFailure). */
    fun startTransaction(activity: Activity, transaction: Transaction): Flow<TransactionResponseMessage> =
        channelFlow { startTransactionFlow(activity, transaction) }

    /** Asks the kernel to end the running tap, which then ends with an aborted, cancelled final reply. */
    suspend fun cancelTransaction(context: Context) {
        KiCThinClientImpl.send(context, KiCThinClientImpl.MSG_CANCEL_TRANSACTION, Bundle(), null)
    }

    /** Prepare statuses up to Done (75), or the error code that ends prepare. */
    fun prepare(context: Context): Flow<PrepareResponseMessage> = channelFlow {
        val replies = Channel<Bundle>(Channel.UNLIMITED)
        try {
            KiCThinClientImpl.send(context, KiCThinClientImpl.MSG_PREPARE, Bundle(), replies)
        } catch (e: KiCSdkException) {
            send(PrepareResponseMessage(e.errorMessage?.toIntOrNull()))
            return@channelFlow
        }
        for (reply in replies) {
            val message = KernelMessageParser.parsePrepareResponseMessage(reply)
                ?: PrepareResponseMessage(ConnectorStatus.KernelParseError.code)
            send(message)
            if (message.statusCode !in ThinClientPrepareStatus.Called.code until ThinClientPrepareStatus.Done.code) break
        }
    }

    suspend fun unenrollDevice(context: Context, vacDeviceId: String): UnenrollDeviceResponseMessage =
        unenrollDeviceOrBind(context, vacDeviceId)

    fun unbindKernelService(context: Context) {
        KiCThinClientImpl.unbindService()
    }

    /** Puts [activity] in NFC reader mode, where the device has NFC, so taps are not dispatched to other apps. */
    fun registerActivityForNFC(activity: Activity) {
        NfcAdapter.getDefaultAdapter(activity)?.enableReaderMode(activity, {}, NFC_READER_FLAGS, null)
    }

    fun unregisterActivityForNFC(activity: Activity) {
        NfcAdapter.getDefaultAdapter(activity)?.disableReaderMode(activity)
    }

    private fun failOn(statusCode: Int?) {
        if (statusCode != null) throw KiCSdkException(statusCode.toString())
    }

    private fun parseError() = KiCSdkException(ConnectorStatus.KernelParseError.code.toString())
}
