package com.pelvinex.kic.sdk.connector.service

import android.content.Context
import com.pelvinex.kic.sdk.common.ipc.UnenrollDeviceResponseMessage

// Binds the kernel service first if needed; a failed bind yields a response carrying only the failure reason code.
internal suspend fun unenrollDeviceOrBind(context: Context, vacDeviceId: String): UnenrollDeviceResponseMessage {
    if (!KiCThinClientImpl.isKernelServiceBound) {
        if (!KiCThinClientImpl.doBindService(context)) {
            // A failed bind returns at once, and no unenroll is attempted.
            return UnenrollDeviceResponseMessage(KiCThinClientImpl.failureReasonCode)
        }
    }
    // Reached only when the service was already bound or the bind above succeeded.
    return KiCThinClientImpl.unenrollDeviceAndWait(context, vacDeviceId)
}
