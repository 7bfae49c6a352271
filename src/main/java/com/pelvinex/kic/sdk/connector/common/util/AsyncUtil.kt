/*
 * Runs suspending blocks, returning thrown exceptions as Result failures instead of propagating
 * them.
 */
package com.pelvinex.kic.sdk.connector.common.util

import kotlinx.coroutines.withTimeout

/**
 * This Util class helps in invoking async methods
 */
object AsyncUtil {

    suspend fun <R> runAsync(block: suspend() -> R): Result<R> = runCatching {
        block()
    }

    suspend fun <R> runAsyncWithTimeout(timeoutMillis: Long = 15000, block: suspend() -> R): Result<R> =
        runCatching {
            // A timeout after 15000 ms by default also becomes a failure.
            withTimeout(timeoutMillis) {
                block()
            }
        }

}
