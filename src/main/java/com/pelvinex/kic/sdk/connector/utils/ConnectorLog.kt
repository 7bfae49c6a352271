package com.pelvinex.kic.sdk.connector.utils

import android.util.Log

/**
 * Logging of the thin client, over android.util.Log.
 */
object ConnectorLog {
    fun v(tag: String, message: String) { Log.v(tag, message) }
    fun e(tag: String, message: String, throwable: Throwable? = null) { Log.e(tag, message, throwable) }
}
