package com.pelvinex.kic.sdk.connector.data.local

import android.content.Context

/**
 * The thin client's own stored values, in the app's SharedPreferences.
 */
class Preferences private constructor(private val fileName: String) {

    /** Returns the stored string, or "" when none is stored. */
    fun getString(context: Context, key: String): String =
        context.getSharedPreferences(fileName, Context.MODE_PRIVATE).getString(key, null).orEmpty()

    companion object {
        fun getInstance(context: Context): Preferences = Preferences("${context.packageName}.kic_connector")
    }
}
