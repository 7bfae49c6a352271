/*
 * Turns Bundles received over IPC into typed response messages, one function per message kind,
 * each tied to a fixed Bundle key string. Every function runs the same steps: it points the
 * Bundle's class loader at the expected type, checks that the key is present, reads the Parcelable
 * and logs the outcome through ConnectorLog under one tag. The functions split by what a caller
 * gets when the entry is missing. Six of them return a default-constructed message, and the other
 * seven return null. The object holds no state, so the functions can be called in any order and on
 * any Bundle.
 */
package com.pelvinex.kic.sdk.connector.message

import android.app.PendingIntent
import android.os.Bundle

import com.pelvinex.kic.sdk.common.ipc.EligibilityResponseMessage
import com.pelvinex.kic.sdk.common.ipc.EnrolledResponseMessage
import com.pelvinex.kic.sdk.common.ipc.InitializeResponseMessage
import com.pelvinex.kic.sdk.common.ipc.KeyRotationResponseMessage
import com.pelvinex.kic.sdk.common.ipc.KiCSdkVersionResponseMessage
import com.pelvinex.kic.sdk.common.ipc.PrepareResponseMessage
import com.pelvinex.kic.sdk.common.ipc.SetForegroundServiceResponseMessage
import com.pelvinex.kic.sdk.common.ipc.StartUpSdkResponseMessage
import com.pelvinex.kic.sdk.common.ipc.TransactionConfigResponseMessage
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import com.pelvinex.kic.sdk.common.ipc.UnenrollDeviceResponseMessage
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog

/**
 * Holds no fields, so the functions share nothing but the log tag and each works only on the
 * Bundle passed to it.
 */
object KernelMessageParser {

    fun parseEligibilityResponseMessage(receivedBundle: Bundle): EligibilityResponseMessage {
        // The loader must be set before the first read, because a Bundle unparcels its contents
        // lazily with this loader. Without it, a Parcelable class from this SDK may not be found
        // during unparceling.
        receivedBundle.classLoader = EligibilityResponseMessage::class.java.classLoader
        // Presence is checked first only to pick which log line is written. Both paths return a
        // non-null EligibilityResponseMessage.
        if (receivedBundle.containsKey("PARCELABLE_KERNEL_MERCHANT_ELIGIBILITY")) {
            // If the key maps to null, the elvis supplies an empty EligibilityResponseMessage, and
            // the success log below still fires for that empty object.
            val eligibilityResponseData: EligibilityResponseMessage =
                receivedBundle.getParcelable(
                    "PARCELABLE_KERNEL_MERCHANT_ELIGIBILITY"
                ) ?: EligibilityResponseMessage()
            ConnectorLog.v(
                "SDK_CONNECTOR",
                "Successfully parsed EligibilityResponseMessage :: $eligibilityResponseData"
            )
            return eligibilityResponseData
        }
        // Missing key: a default-constructed message is returned, so the return value alone does
        // not show whether the key was there. Only the log text differs.
        val eligibilityResponseData = EligibilityResponseMessage()
        ConnectorLog.v(
            "SDK_CONNECTOR",
            "Failed to parse EligibilityResponseMessage :: $eligibilityResponseData"
        )
        return eligibilityResponseData
    }

    fun parseInitializeResponseMessage(receivedBundle: Bundle): InitializeResponseMessage {
        // Set on every call, since each function may receive a different Bundle and nothing here
        // remembers the loader.
        receivedBundle.classLoader = InitializeResponseMessage::class.java.classLoader
        if (receivedBundle.containsKey("PARCELABLE_KERNEL_MERCHANT_INITIALIZATION")) {
            // Same fallback as the eligibility reader: a null value under the key becomes a
            // default InitializeResponseMessage.
            val initializationResponseData: InitializeResponseMessage =
                (receivedBundle.getParcelable(
                    "PARCELABLE_KERNEL_MERCHANT_INITIALIZATION"
                ) ?: InitializeResponseMessage())
            ConnectorLog.v(
                "SDK_CONNECTOR",
                "Successfully parsed InitializeResponseMessage :: $initializationResponseData"
            )
            return initializationResponseData
        }
        val initializationResponseData = InitializeResponseMessage()
        ConnectorLog.v(
            "SDK_CONNECTOR",
            "Failed to parse InitializeResponseMessage :: $initializationResponseData"
        )
        return initializationResponseData
    }

    fun parseEnrolledResponseMessage(receivedBundle: Bundle): EnrolledResponseMessage {
        receivedBundle.classLoader = EnrolledResponseMessage::class.java.classLoader
        // Only this exact key is read. A Bundle whose enrollment data sits under any other name
        // falls through to the default message.
        if (receivedBundle.containsKey("PARCELABLE_KERNEL_MERCHANT_ENROLL")) {
            val enrolledData: EnrolledResponseMessage =
                (receivedBundle.getParcelable(
                    "PARCELABLE_KERNEL_MERCHANT_ENROLL"
                ) ?: EnrolledResponseMessage())
            ConnectorLog.v(
                "SDK_CONNECTOR",
                "Successfully parsed EnrolledResponseMessage :: $enrolledData"
            )
            return enrolledData
        }
        val enrolledResponseMessage = EnrolledResponseMessage()
        ConnectorLog.v(
            "SDK_CONNECTOR",
            "Failed to parse EnrolledResponseMessage :: $enrolledResponseMessage"
        )
        return enrolledResponseMessage
    }

    fun parseUnenrollDeviceResponseMessage(receivedBundle: Bundle): UnenrollDeviceResponseMessage {
        receivedBundle.classLoader = UnenrollDeviceResponseMessage::class.java.classLoader
        // The key string names clean app data while the result type is
        // UnenrollDeviceResponseMessage. The sender must use this exact string, or the default
        // message comes back.
        if (receivedBundle.containsKey("PARCELABLE_KERNEL_MERCHANT_CLEAN_APP_DATA_RESPONSE")) {
            val unenrollDeviceResponseMessage: UnenrollDeviceResponseMessage =
                receivedBundle.getParcelable(
                    "PARCELABLE_KERNEL_MERCHANT_CLEAN_APP_DATA_RESPONSE"
                ) ?: UnenrollDeviceResponseMessage()
            ConnectorLog.v(
                "SDK_CONNECTOR",
                "Successfully parsed UnenrollDeviceResponseMessage from Kernel :: $unenrollDeviceResponseMessage"
            )
            return unenrollDeviceResponseMessage
        }
        val unenrollDeviceResponseMessage = UnenrollDeviceResponseMessage()
        ConnectorLog.v(
            "SDK_CONNECTOR",
            "Failed to parse UnenrollDeviceResponseMessage :: $unenrollDeviceResponseMessage"
        )
        return unenrollDeviceResponseMessage
    }

    fun parseTransactionResponseMessage(receivedBundle: Bundle): TransactionResponseMessage {
        receivedBundle.classLoader = TransactionResponseMessage::class.java.classLoader
        // Same default-object pattern. A Bundle with no transaction key yields an empty
        // TransactionResponseMessage rather than null.
        if (receivedBundle.containsKey("PARCELABLE_KERNEL_MERCHANT_TRANSACTION")) {
            val transactionResponseMessage: TransactionResponseMessage =
                (receivedBundle.getParcelable(
                    "PARCELABLE_KERNEL_MERCHANT_TRANSACTION"
                ) ?: TransactionResponseMessage())
            ConnectorLog.v(
                "SDK_CONNECTOR",
                "Successfully parsed TransactionResponseMessage :: $transactionResponseMessage"
            )
            return transactionResponseMessage
        }
        val transactionResponseMessage = TransactionResponseMessage()
        ConnectorLog.v(
            "SDK_CONNECTOR",
            "Failed to parse TransactionResponseMessage :: $transactionResponseMessage"
        )
        return transactionResponseMessage
    }

    fun parsePendingIntentForActivityStartRequestMessage(receivedBundle: Bundle): PendingIntent? {
        // The loader comes from the framework PendingIntent class rather than from an SDK message
        // type.
        receivedBundle.classLoader = PendingIntent::class.java.classLoader
        // There is no default object to fall back on here: a missing key yields null and is logged
        // at error level instead of verbose.
        return if (receivedBundle.containsKey("PENDING_INTENT_NFC_ACTIVITY_START"))
        {
            // No elvis is used, so a key mapped to null also returns null, yet the success line is
            // still logged.
            val pendingIntentForActivityStart =
                receivedBundle.getParcelable<PendingIntent>("PENDING_INTENT_NFC_ACTIVITY_START")
            ConnectorLog.v(
                "SDK_CONNECTOR",
                "Successfully parsed PendingIntent for Activity start from Kernel data :: $pendingIntentForActivityStart"
            )
            pendingIntentForActivityStart
        } else {
            ConnectorLog.e("SDK_CONNECTOR", "Failed to parse PendingIntent for Activity start request message!")
            null
        }
    }

    fun parseStartUpSdkResponseMessage(receivedBundle: Bundle): StartUpSdkResponseMessage? {
        // Starts as null and stays null on the missing-key path. That is why the failure log
        // prints null and the return type is nullable.
        var startUpSdkResponseMessage: StartUpSdkResponseMessage? = null
        receivedBundle.classLoader = StartUpSdkResponseMessage::class.java.classLoader
        if (receivedBundle.containsKey("PARCELABLE_KERNEL_MERCHANT_START_UP_SDK")) {
            // A present key holding null also leaves the result null, so callers cannot tell the
            // two cases apart from the return value.
            startUpSdkResponseMessage = receivedBundle.getParcelable(
                "PARCELABLE_KERNEL_MERCHANT_START_UP_SDK"
            )
            ConnectorLog.v(
                "SDK_CONNECTOR",
                "Successfully parsed StartUpSdkResponseMessage :: $startUpSdkResponseMessage"
            )
        } else {
            ConnectorLog.v(
                "SDK_CONNECTOR",
                "Failed to parse StartUpSdkResponseMessage :: $startUpSdkResponseMessage"
            )
        }
        return startUpSdkResponseMessage
    }

    fun parseTransactionConfigResponseMessage(receivedBundle: Bundle): TransactionConfigResponseMessage? {
        // Same nullable pattern as parseStartUpSdkResponseMessage.
        var transactionConfigResponseMessage: TransactionConfigResponseMessage? = null
        receivedBundle.classLoader = TransactionConfigResponseMessage::class.java.classLoader
        if (receivedBundle.containsKey("PARCELABLE_KERNEL_MERCHANT_TRANSACTION_CONFIG")) {
            transactionConfigResponseMessage = receivedBundle.getParcelable(
                "PARCELABLE_KERNEL_MERCHANT_TRANSACTION_CONFIG"
            )
            ConnectorLog.v(
                "SDK_CONNECTOR",
                "Successfully parsed TransactionConfigResponseMessage :: $transactionConfigResponseMessage"
            )
        } else {
            // The failure log omits the value because on this path it is always null.
            ConnectorLog.v("SDK_CONNECTOR", "Failed to parse TransactionConfigResponseMessage")
        }
        return transactionConfigResponseMessage
    }

    fun parseKeyRotationResponseMessage(receivedBundle: Bundle): KeyRotationResponseMessage {
        receivedBundle.classLoader = KeyRotationResponseMessage::class.java.classLoader
        // Back to the default-object pattern: a missing key or a null value both yield an empty
        // KeyRotationResponseMessage.
        if (receivedBundle.containsKey("PARCELABLE_KERNEL_MERCHANT_KEY_ROTATION")) {
            val keyRotationResponseMessage: KeyRotationResponseMessage =
                (receivedBundle.getParcelable(
                    "PARCELABLE_KERNEL_MERCHANT_KEY_ROTATION"
                ) ?: KeyRotationResponseMessage())
            ConnectorLog.v(
                "SDK_CONNECTOR",
                "Successfully parsed KeyRotationResponseMessage :: $keyRotationResponseMessage"
            )
            return keyRotationResponseMessage
        }
        val keyRotationResponseMessage = KeyRotationResponseMessage()
        ConnectorLog.v(
            "SDK_CONNECTOR",
            "Failed to parse KeyRotationResponseMessage :: $keyRotationResponseMessage"
        )
        return keyRotationResponseMessage
    }


    fun parseKiCSdkVersionResponseMessage(receivedBundle: Bundle): KiCSdkVersionResponseMessage? {
        // Nullable pattern: a null result means the version entry was absent or held null.
        var kiCSdkVersionResponseMessage: KiCSdkVersionResponseMessage? = null
        receivedBundle.classLoader = KiCSdkVersionResponseMessage::class.java.classLoader
        if (receivedBundle.containsKey("PARCELABLE_KERNEL_MERCHANT_KIC_SDK_VERSION")) {
            kiCSdkVersionResponseMessage = receivedBundle.getParcelable(
                "PARCELABLE_KERNEL_MERCHANT_KIC_SDK_VERSION"
            )
            ConnectorLog.v(
                "SDK_CONNECTOR",
                "Successfully parsed KiCSdkVersionResponseMessage :: $kiCSdkVersionResponseMessage"
            )
        } else {
            ConnectorLog.v("SDK_CONNECTOR", "Failed to parse KiCSdkVersionResponseMessage")
        }
        return kiCSdkVersionResponseMessage
    }


    fun parsePrepareResponseMessage(receivedBundle: Bundle): PrepareResponseMessage? {
        var prepareResponseMessage: PrepareResponseMessage? = null
        receivedBundle.classLoader = PrepareResponseMessage::class.java.classLoader
        // Only the presence of this key is checked. A present key with a null value returns null
        // after logging success.
        if (receivedBundle.containsKey("PARCELABLE_KERNEL_MERCHANT_PREPARE")) {
            prepareResponseMessage = receivedBundle.getParcelable(
                "PARCELABLE_KERNEL_MERCHANT_PREPARE"
            )
            ConnectorLog.v(
                "SDK_CONNECTOR",
                "Successfully parsed prepareResponseMessage :: $prepareResponseMessage"
            )
        } else {
            ConnectorLog.v("SDK_CONNECTOR", "Failed to parse prepareResponseMessage")
        }
        return prepareResponseMessage
    }


    /**
     * The enter and exit readers return the same SetForegroundServiceResponseMessage type, and
     * only the Bundle key tells them apart. For example, a Bundle carrying just the exit key
     * returns null here, even though its Parcelable has the right type.
     */
    fun parseEnterForegroundServiceResponseMessage(receivedBundle: Bundle): SetForegroundServiceResponseMessage? {
        var setForegroundServiceResponseMessage: SetForegroundServiceResponseMessage? = null
        receivedBundle.classLoader = SetForegroundServiceResponseMessage::class.java.classLoader
        // The key must match the sender's enter-foreground key exactly. Otherwise the else branch
        // logs a failure and null is returned.
        if (receivedBundle.containsKey("PARCELABLE_KERNEL_MERCHANT_ENTER_FOREGROUND")) {
            setForegroundServiceResponseMessage = receivedBundle.getParcelable(
                "PARCELABLE_KERNEL_MERCHANT_ENTER_FOREGROUND"
            )
            ConnectorLog.v(
                "SDK_CONNECTOR",
                "Successfully parsed EnterForegroundServiceResponseMessage :: $setForegroundServiceResponseMessage"
            )
        } else {
            ConnectorLog.v("SDK_CONNECTOR", "Failed to parse EnterForegroundServiceResponseMessage")
        }
        return setForegroundServiceResponseMessage
    }


    fun parseExitForegroundServiceResponseMessage(receivedBundle: Bundle): SetForegroundServiceResponseMessage? {
        var setForegroundServiceResponseMessage: SetForegroundServiceResponseMessage? = null
        receivedBundle.classLoader = SetForegroundServiceResponseMessage::class.java.classLoader
        // The exit-key counterpart of parseEnterForegroundServiceResponseMessage. If a Bundle
        // carried both keys, each reader would see only its own entry.
        if (receivedBundle.containsKey("PARCELABLE_KERNEL_MERCHANT_EXIT_FOREGROUND")) {
            setForegroundServiceResponseMessage = receivedBundle.getParcelable(
                "PARCELABLE_KERNEL_MERCHANT_EXIT_FOREGROUND"
            )
            ConnectorLog.v(
                "SDK_CONNECTOR",
                "Successfully parsed ExitForegroundServiceResponseMessage :: $setForegroundServiceResponseMessage"
            )
        } else {
            ConnectorLog.v("SDK_CONNECTOR", "Failed to parse ExitForegroundServiceResponseMessage")
        }
        return setForegroundServiceResponseMessage
    }


}
