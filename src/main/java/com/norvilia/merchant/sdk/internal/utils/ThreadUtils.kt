package com.norvilia.merchant.sdk.internal.utils

import android.os.Looper
import com.norvilia.merchant.sdk.domain.KoardError
import com.norvilia.merchant.sdk.domain.KoardErrorType
import com.norvilia.merchant.sdk.domain.exception.KoardException

internal object ThreadUtils {

    /**
     * Guards every @WorkerThread entry point: throws a KoardException of MainThreadError when called
     * on the main thread.
     */
    fun checkWorkerThread() {
        if (Looper.getMainLooper().isCurrentThread) {
            throw KoardException(
                error = KoardError(
                    shortMessage = "This call must not run on the main thread. Call it from a worker thread.",
                    errorType = KoardErrorType.MainThreadError,
                ),
            )
        }
    }
}
