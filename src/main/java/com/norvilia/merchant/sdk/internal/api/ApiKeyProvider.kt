package com.norvilia.merchant.sdk.internal.api

/**
 * Holder for the API key used by OkHttp interceptors.
 */
internal class ApiKeyProvider(apiKey: String) {
    /**
     * Volatile makes a clear() on one thread visible to interceptors running on OkHttp threads.
     */
    @Volatile
    private var value: String? = apiKey

    fun get() = value

    fun clear() { value = null }
}
