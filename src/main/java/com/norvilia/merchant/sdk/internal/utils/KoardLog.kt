/*
 * Sends SDK log calls to Android's Log under one fixed tag, filtered by a shared minimum level
 * that can be changed at runtime. Every public overload hands off to log(). That method drops
 * messages below the threshold, formats the arguments and appends any throwable's stack trace. It
 * then calls the Log method that matches the level.
 */
package com.norvilia.merchant.sdk.internal.utils

import android.util.Log
import com.norvilia.merchant.sdk.domain.KoardLogLevel

internal object KoardLog {
    private const val TAG = "KoardSDK"

    @Volatile
    var level: KoardLogLevel = KoardLogLevel.NONE

    fun d(message: String?, vararg args: Any?) = log(KoardLogLevel.DEBUG, null, message, args)
    fun d(t: Throwable?, message: String?, vararg args: Any?) = log(KoardLogLevel.DEBUG, t, message, args)
    fun i(message: String?, vararg args: Any?) = log(KoardLogLevel.INFO, null, message, args)
    fun i(t: Throwable?, message: String?, vararg args: Any?) = log(KoardLogLevel.INFO, t, message, args)
    fun w(message: String?, vararg args: Any?) = log(KoardLogLevel.WARN, null, message, args)
    fun w(t: Throwable?, message: String?, vararg args: Any?) = log(KoardLogLevel.WARN, t, message, args)
    fun e(message: String?, vararg args: Any?) = log(KoardLogLevel.ERROR, null, message, args)
    fun e(t: Throwable?, message: String?, vararg args: Any?) = log(KoardLogLevel.ERROR, t, message, args)

    private fun log(msgLevel: KoardLogLevel, t: Throwable?, message: String?, args: Array<out Any?>) {
        // A message whose priority is below the current level is dropped before any formatting or
        // stack trace work is done.
        if (msgLevel.priority < level.priority) return

        // Formatting is skipped when there are no args; a bad format falls back to the raw message.
        val base = when {
            // A null or empty message becomes "", so a call with only a throwable logs just the
            // stack trace.
            message.isNullOrEmpty() -> ""
            args.isEmpty() -> message
            else -> runCatching { message.format(*args) }.getOrDefault(message)
        }

        val full = when (t) {
            null -> base
            else -> if (base.isEmpty()) {
                Log.getStackTraceString(t)
            } else {
                buildString {
                    append(base)
                    append('\n')
                    append(Log.getStackTraceString(t))
                }
            }
        }

        when (msgLevel) {
            KoardLogLevel.VERBOSE -> Log.v(TAG, full)
            KoardLogLevel.DEBUG -> Log.d(TAG, full)
            KoardLogLevel.INFO -> Log.i(TAG, full)
            KoardLogLevel.WARN -> Log.w(TAG, full)
            KoardLogLevel.ERROR -> Log.e(TAG, full)
            // A message logged at NONE itself writes nothing.
            KoardLogLevel.NONE -> {}
        }
    }
}
