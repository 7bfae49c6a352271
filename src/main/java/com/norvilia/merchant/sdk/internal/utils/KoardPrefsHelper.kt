/*
 * Persists the SDK's api key, location, enrollment and device values in one private
 * SharedPreferences file. Each accessor opens the file by name. Lists and StoredEnrollmentInfo are
 * stored as JSON text. Getters return null or false when nothing is stored, and writes use
 * apply(), so the new value is readable at once while the disk write finishes in the background.
 * There are three ways to clear values: removing one key, removing a fixed group of enrollment
 * keys, or passing null to a setter.
 */
package com.norvilia.merchant.sdk.internal.utils

import android.content.Context
import android.content.SharedPreferences
import kotlinx.serialization.json.Json
import java.util.UUID

/**
 * The SDK's persisted state, kept in the app's private SharedPreferences. Lists and enrollment
 * details are stored as JSON text.
 */
internal object KoardPrefsHelper {
    /**
     * Renaming this file orphans every stored value, so the SDK would read all of them as unset.
     */
    private const val PREFS_NAME = "koard_merchant_sdk"

    private const val KEY_API_KEY = "api_key"
    private const val KEY_API_KEY_FINGERPRINT = "api_key_fingerprint"
    private const val KEY_ACTIVE_LOCATION_ID = "active_location_id"
    private const val KEY_DEVICE_VAC_ENROLLED = "device_vac_enrolled"
    // One flag: set once the kernel's init has returned, read as "NFC initialized".
    private const val KEY_VAC_INITIALIZED = "vac_initialized"
    private const val KEY_DEVICE_CERTS = "device_certs"
    private const val KEY_SERVER_ENC_PUB = "server_enc_pub"
    private const val KEY_SERVER_AUTH_PUB = "server_auth_pub"
    private const val KEY_VAC_DEVICE_ID = "vac_device_id"
    private const val KEY_DEVICE_AUTH_KEY_KID = "device_auth_key_kid"
    private const val KEY_X_VIA_HINT = "x_via_hint"
    private const val KEY_X_RANDOM_VALUE = "x_random_value"
    private const val KEY_DEVICE_KEYS = "device_keys"
    private const val KEY_DEVICE_KEY = "device_key"
    private const val KEY_ENROLLMENT_DETAILS = "enrollment_details"
    private const val KEY_TRANSACTION_CONFIG = "transaction_config"

    /**
     * Because ignoreUnknownKeys is set, stored JSON carrying keys that StoredEnrollmentInfo does
     * not declare still decodes rather than throwing.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * A null value removes the key, because Editor.putString(key, null) acts as remove, so
     * setApiKey(null) clears the stored key.
     */
    private fun putString(context: Context, key: String, value: String?) =
        prefs(context).edit().putString(key, value).apply()

    /**
     * All the keys are removed in one edit and one apply, so a reader never sees some of them
     * cleared and others still present.
     */
    private fun removeKeys(context: Context, vararg keys: String) =
        prefs(context).edit().apply { keys.forEach { remove(it) } }.apply()

    fun getApiKey(context: Context): String? = prefs(context).getString(KEY_API_KEY, null)

    fun setApiKey(context: Context, apiKey: String?) = putString(context, KEY_API_KEY, apiKey)

    fun getApiKeyFingerprint(context: Context): String? = prefs(context).getString(KEY_API_KEY_FINGERPRINT, null)

    fun setApiKeyFingerprint(context: Context, fingerprint: String?) =
        putString(context, KEY_API_KEY_FINGERPRINT, fingerprint)

    fun getActiveLocationID(context: Context): String? = prefs(context).getString(KEY_ACTIVE_LOCATION_ID, null)

    fun setActiveLocationID(context: Context, locationId: String?) =
        putString(context, KEY_ACTIVE_LOCATION_ID, locationId)

    /**
     * An absent key reads as false, so a fresh install counts as not enrolled.
     */
    fun getIsDeviceVacEnrolled(context: Context): Boolean = prefs(context).getBoolean(KEY_DEVICE_VAC_ENROLLED, false)

    fun setIsDeviceVacEnrolled(context: Context, enrolled: Boolean) =
        prefs(context).edit().putBoolean(KEY_DEVICE_VAC_ENROLLED, enrolled).apply()

    fun getIsNfcInitialized(context: Context): Boolean = prefs(context).getBoolean(KEY_VAC_INITIALIZED, false)

    fun setIsVacInitialized(context: Context, initialized: Boolean) =
        prefs(context).edit().putBoolean(KEY_VAC_INITIALIZED, initialized).apply()

    fun saveDeviceCerts(context: Context, deviceCerts: List<String>) =
        putString(context, KEY_DEVICE_CERTS, json.encodeToString(deviceCerts))

    /**
     * An absent key gives null, but a stored empty list gives an empty list. Malformed stored text
     * makes decodeFromString throw instead of returning null.
     */
    fun getDeviceCerts(context: Context): List<String>? =
        prefs(context).getString(KEY_DEVICE_CERTS, null)?.let { json.decodeFromString<List<String>>(it) }

    fun clearDeviceCerts(context: Context) = removeKeys(context, KEY_DEVICE_CERTS)

    fun getServerEncPub(context: Context): String? = prefs(context).getString(KEY_SERVER_ENC_PUB, null)

    fun setServerEncPub(context: Context, serverEncPub: String) = putString(context, KEY_SERVER_ENC_PUB, serverEncPub)

    fun getServerAuthPub(context: Context): String? = prefs(context).getString(KEY_SERVER_AUTH_PUB, null)

    fun setServerAuthPub(context: Context, serverAuthPub: String) =
        putString(context, KEY_SERVER_AUTH_PUB, serverAuthPub)

    /**
     * This is the same key that saveVacInfo writes, so either call replaces the other's value.
     */
    fun getVacDeviceId(context: Context): String? = prefs(context).getString(KEY_VAC_DEVICE_ID, null)

    fun setVacDeviceId(context: Context, vacDeviceId: String) = putString(context, KEY_VAC_DEVICE_ID, vacDeviceId)

    /**
     * This stays null until generateDeviceKey has run at least once.
     */
    fun getDeviceKey(context: Context): String? = prefs(context).getString(KEY_DEVICE_KEY, null)

    /**
     * Stores a new random device key, replacing any earlier one, and returns it.
     */
    fun generateDeviceKey(context: Context): String =
        UUID.randomUUID().toString().also { putString(context, KEY_DEVICE_KEY, it) }

    /**
     * Saves what the VAC enrollment returned; deviceKeys is the device keys as JSON.
     */
    fun saveVacInfo(
        context: Context,
        vacDeviceId: String,
        deviceAuthKeyKid: String,
        xViaHint: String,
        xRandomValue: String,
        deviceKeys: String?,
    ) = prefs(context).edit()
        .putString(KEY_VAC_DEVICE_ID, vacDeviceId)
        .putString(KEY_DEVICE_AUTH_KEY_KID, deviceAuthKeyKid)
        .putString(KEY_X_VIA_HINT, xViaHint)
        .putString(KEY_X_RANDOM_VALUE, xRandomValue)
        .putString(KEY_DEVICE_KEYS, deviceKeys)
        .apply()

    /**
     * This is written only by saveVacInfo and removed by clearEnrollmentState.
     */
    fun getXViaHint(context: Context): String? = prefs(context).getString(KEY_X_VIA_HINT, null)

    fun getXRandomValue(context: Context): String? = prefs(context).getString(KEY_X_RANDOM_VALUE, null)

    fun getDeviceKeysJson(context: Context): String? = prefs(context).getString(KEY_DEVICE_KEYS, null)

    fun saveEnrollmentDetails(context: Context, details: StoredEnrollmentInfo) =
        putString(context, KEY_ENROLLMENT_DETAILS, json.encodeToString(details))

    /**
     * As with the certificates, null means nothing was stored, and malformed JSON throws.
     */
    fun getEnrollmentDetails(context: Context): StoredEnrollmentInfo? =
        prefs(context).getString(KEY_ENROLLMENT_DETAILS, null)?.let { json.decodeFromString<StoredEnrollmentInfo>(it) }

    fun clearEnrollmentDetails(context: Context) = removeKeys(context, KEY_ENROLLMENT_DETAILS)

    fun clearTransactionConfig(context: Context) = removeKeys(context, KEY_TRANSACTION_CONFIG)

    /**
     * Clears all enrollment state: both flags, the certificates, the VAC info and the enrollment
     * details. The api key, active location, server keys and device key stay.
     */
    fun clearEnrollmentState(context: Context) =
        removeKeys(
            context,
            KEY_DEVICE_VAC_ENROLLED,
            KEY_VAC_INITIALIZED,
            KEY_DEVICE_CERTS,
            KEY_VAC_DEVICE_ID,
            KEY_DEVICE_AUTH_KEY_KID,
            KEY_X_VIA_HINT,
            KEY_X_RANDOM_VALUE,
            KEY_DEVICE_KEYS,
            KEY_ENROLLMENT_DETAILS,
        )
}
