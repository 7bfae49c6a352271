package com.norvilia.merchant.sdk

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.annotation.WorkerThread
import com.norvilia.merchant.sdk.domain.KoardEnvironment
import com.norvilia.merchant.sdk.domain.KoardError
import com.norvilia.merchant.sdk.domain.KoardErrorType
import com.norvilia.merchant.sdk.domain.exception.KoardException
import com.norvilia.merchant.sdk.internal.api.dto.CryptographicKeysDto
import com.norvilia.merchant.sdk.internal.api.dto.DeviceEnrollInfoDto
import com.norvilia.merchant.sdk.internal.api.dto.DeviceEnrollRequestDto
import com.norvilia.merchant.sdk.internal.api.dto.KeyRefDto
import com.norvilia.merchant.sdk.internal.api.dto.ServiceKeyDto
import com.norvilia.merchant.sdk.internal.utils.KoardLog
import com.norvilia.merchant.sdk.internal.utils.KoardPrefsHelper
import com.norvilia.merchant.sdk.internal.utils.ThreadUtils
import com.pelvinex.kic.sdk.connector.service.KiCThinClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class KoardMerchantSdk(
    private val application: Application,
    private val environment: KoardEnvironment
) {
    private var _isKernelAppInstalled: Boolean = false

    /**
     * Starts the Visa Cloud POS thin client SDK if the device is already enrolled.
     *
     * If the device is not yet enrolled, this method is a no-op and returns a message indicating
     * the thin client was not started.
     *
     * @return A status message describing the result, or an error message if the start-up failed.
     */
    @WorkerThread
    suspend fun startThinClientIfEnrolled(): String {
        ThreadUtils.checkWorkerThread()

        // The enrollment flag is checked before any dispatcher switch, so an unenrolled device
        // never touches the thin client SDK.
        if (!KoardPrefsHelper.getIsDeviceVacEnrolled(application)) {
            val message = "Device is not enrolled. Start Thin Client skipped."
            KoardLog.d(message)
            return message
        }

        // Failures inside this block are caught and returned as message text, so callers must read
        // the string to tell success from failure.
        return withContext(Dispatchers.IO) {
            try {
                KoardLog.d("Starting Thin Client SDK...")

                KiCThinClient.getInstance().startUpSdk(application)

                val message = "Thin client started successfully."
                KoardLog.d(message)

                // Promote the thin client service to a foreground service; a failure here is
                // only logged and does not fail the start-up.
                try {
                    // Promotion runs only after startUpSdk succeeded. Its outcome never changes
                    // the success message returned below.
                    val promoted = KiCThinClient.getInstance().setForegroundService(true,
                        application.applicationContext
                    )
                    KoardLog.d(
                        "Promoted TTPR to foreground service: statusCode=%s message=%s",
                        promoted.statusCode, promoted.statusMessage
                    )
                } catch (t: Throwable) {
                    KoardLog.w(t, "setForegroundService(true) failed")
                }
                message
            } catch (t: Throwable) {
                val errorBuilder = StringBuilder("Failed to start thin client: ")
                    .append(t::class.simpleName ?: "Throwable")
                    .append(": ")
                    .append(t.message ?: "no error message")
                // Only the direct cause is appended. Deeper causes appear only in the logged
                // throwable.
                t.cause?.let { cause ->
                    errorBuilder.append(" | Caused by: ${cause::class.simpleName}: ${cause.message}")
                }
                val errorMessage = errorBuilder.toString()
                KoardLog.e(t, "Thin client start error: %s", errorMessage)
                errorMessage
            }
        }
    }

    /**
     * Checks if the Kernel app is installed on the device.
     */
    @WorkerThread
    suspend fun isKernelAppInstalled(): Boolean {
        ThreadUtils.checkWorkerThread()
        val appResp = KiCThinClient.getInstance().isKernelAppInstalled(application)
        // The last answer is cached in _isKernelAppInstalled each time this is called.
        _isKernelAppInstalled = appResp.appInstalled
        return _isKernelAppInstalled
    }

    /**
     * Launches the Google Play Store in-app overlay for the Visa Kernel.
     * Uses a Play Store link with the inline install overlay enabled,
     * then falls back to the full Play Store page if the overlay is unavailable.
     */
    @WorkerThread
    suspend fun installKernelApp(activity: Activity) {
        ThreadUtils.checkWorkerThread()
        val kernelPackage = "com.pelvinex.kic.app.kernel"
        val inlineInstallIntent = Intent(Intent.ACTION_VIEW).apply {
            setPackage("com.android.vending")
            data = Uri.parse("https://play.google.com/d?id=$kernelPackage")
            putExtra("overlay", true)
            putExtra("callerId", activity.packageName)
        }

        // The overlay failure is kept so that, if the fallback also fails, the thrown exception's
        // cause is the first error.
        var overlayFailure: Throwable? = null
        // Checking resolution first avoids an ActivityNotFoundException when the Play Store cannot
        // handle the overlay. In that case the full store page is opened directly.
        if (inlineInstallIntent.resolveActivity(activity.packageManager) != null) {
            try {
                // The result arrives in the activity's onActivityResult under
                // KERNEL_INSTALL_REQUEST_CODE. Returning here keeps the fallback page from opening
                // as well.
                activity.startActivityForResult(inlineInstallIntent, KERNEL_INSTALL_REQUEST_CODE)
                return
            } catch (e: Exception) {
                KoardLog.w(e, "Inline install overlay failed; falling back to full Play Store")
                overlayFailure = e
            }
        } else {
            KoardLog.i("Play Store does not resolve inline install overlay; using full Play Store")
        }

        val fallbackIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/apps/details?id=$kernelPackage")
        )

        try {
            activity.startActivity(fallbackIntent)
            return
        } catch (e: Exception) {
            KoardLog.e(e, "Failed to launch Play Store fallback for $kernelPackage")
            // The cause prefers the overlay failure, while the message text always describes the
            // fallback failure.
            throw KoardException(
                overlayFailure ?: e,
                KoardError(
                    "Failed to launch install for $kernelPackage: ${e.message ?: "unknown error"}",
                    KoardErrorType.GeneralError
                )
            )
        }
    }

    /**
     * Determines if the current environment should use Visa production or sandbox.
     */
    private fun isProductionVisa(): Boolean {
        // PROD always counts as production. Any other environment counts only when its Cloud POS
        // URL is on the Visa cloudpos host and does not mention "sandbox".
        return environment is KoardEnvironment.PROD ||
                (environment.visaCloudPosUrl.contains("cloudpos.digital.pelvinex.com") &&
                        !environment.visaCloudPosUrl.contains("sandbox"))
    }

    /**
     * Provides environment keys based on the current environment (sandbox vs production).
     */
    private fun provideEnvironmentKeys(): Pair<String, String> {
        // The enc and sig kids here must match the kids that buildServiceKeys sends. Both choose
        // their branch through the same isProductionVisa check.
        return if (isProductionVisa()) {
            val encKid = "a9a5d97a"
            val sigKid = "2888ad26"
            val encPublicKeyJwk =
                "{\"kty\":\"EC\",\"use\":\"enc\",\"crv\":\"P-256\",\"kid\":\"$encKid\",\"x\":\"K4f1vTb2IK9nZv_INFtsLlfSk_xlmilmzUj7UnrZpak\",\"y\":\"2cOrbraPSZjIbgzNedkSrp4PT404Z-TmtkZxN0pUoWQ\"}"
            val sigPublicKeyJwk =
                "{\"kty\":\"EC\",\"use\":\"sig\",\"crv\":\"P-256\",\"kid\":\"$sigKid\",\"x\":\"JgJv7rpD_Vgo_OXWQp4kQDJbHof5pdKOjNgoFiatiCg\",\"y\":\"MY6L66eZNUgT6h-Z2nDjiISZ_wYSJwOAuA7Wkch279M\"}"
            encPublicKeyJwk to sigPublicKeyJwk
        } else {
            // Sandbox encryption key
            val sandboxEnc = """{"kty":"EC","crv":"P-256","use":"enc",
 "kid":"6f936d4c",
 "x":"RaGIr77TjzTJ-_CNn7sOBI_uivHWfGl-hHb2SExtk28",
 "y":"hHkBzViT1la_4kDJH473CyRW_LGDfr-NWalZYFT5Uzs"}""".replace("\n", "")
                .replace(" ", "")

            // Sandbox signing key
            val sandboxSig = """{"kty":"EC","crv":"P-256","use":"sig",
 "kid":"b4f69623",
 "x":"vmioGYO27qS8aZPLg_EBbIvqlfNhfLLmhp6-wyOW9rQ",
 "y":"3T9k0eS1y2wUafKZcJYZQ_ZwcDn98H39KUhYZPfjxKI"}""".replace("\n", "")
                .replace(" ", "")
            // The raw strings above have their line breaks and indentation removed, so each key
            // goes out as single-line JSON, the same form as the production branch.
            sandboxEnc to sandboxSig
        }
    }

    /**
     * Builds the device enrollment request.
     */
    private fun buildDeviceEnrollRequest(deviceCerts: List<String>): DeviceEnrollRequestDto {
        return DeviceEnrollRequestDto(
            cryptographicKeys = CryptographicKeysDto(
                deviceCertificates = deviceCerts,
                serviceKeys = buildServiceKeys()
            ),
            device = buildDeviceInfo()
        )
    }

    /**
     * Builds the service keys list.
     */
    private fun buildServiceKeys(): List<ServiceKeyDto> {
        // These kids pair with the JWKs in provideEnvironmentKeys. Changing one without the other
        // makes enrollment reference a key the server side does not hold.
        val authKid = if (isProductionVisa()) "2888ad26" else "b4f69623"
        val encKid = if (isProductionVisa()) "a9a5d97a" else "6f936d4c"

        return listOf(
            ServiceKeyDto(
                key = KeyRefDto(use = "sig", kid = authKid),
                use = "AUTHENTICITY"
            ),
            ServiceKeyDto(
                key = KeyRefDto(use = "enc", kid = encKid),
                use = "KEY_AGREEMENT"
            )
        )
    }

    /**
     * Builds the device information.
     */
    private fun buildDeviceInfo(): DeviceEnrollInfoDto {
        // A stored device key is reused; a new one is generated only when none is stored.
        val deviceId = KoardPrefsHelper.getDeviceKey(application)
            ?: KoardPrefsHelper.generateDeviceKey(application)

        return DeviceEnrollInfoDto(
            osType = "Android",
            deviceModel = Build.MODEL,
            deviceId = deviceId,
            deviceManufacturer = Build.MANUFACTURER
        )
    }

    /**
     * Gets the Android ID of the device.
     */
    private fun getDeviceId(): String {
        return Settings.Secure.getString(application.contentResolver, Settings.Secure.ANDROID_ID)
    }

    companion object {
        /**
         * Request code that identifies the inline install overlay's result in onActivityResult.
         */
        private const val KERNEL_INSTALL_REQUEST_CODE = 3100

        @Volatile
        private var instance: KoardMerchantSdk? = null
    }
}
