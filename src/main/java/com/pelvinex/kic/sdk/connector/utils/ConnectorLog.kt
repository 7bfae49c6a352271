package com.pelvinex.kic.sdk.connector.utils

import android.util.Log

/**
 * Logging of the thin client, over android.util.Log.
 */
object ConnectorLog {
    fun v(tag: String, message: String) { Log.v(tag, message) }
    fun d(tag: String, message: String) { Log.d(tag, message) }
    fun w(tag: String, message: String, throwable: Throwable? = null) { Log.w(tag, message, throwable) }
    fun e(tag: String, message: String, throwable: Throwable? = null) { Log.e(tag, message, throwable) }
}
