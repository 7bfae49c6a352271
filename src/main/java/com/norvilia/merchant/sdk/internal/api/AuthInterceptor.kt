package com.norvilia.merchant.sdk.internal.api

import android.content.Context
import com.norvilia.merchant.sdk.internal.utils.KoardPrefsHelper
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

/**
 * OkHttp interceptor — reads auth headers from prefs, injects all.
 */
internal class AuthInterceptor(
    private val context: Context,
    private val apiKeyProvider: ApiKeyProvider,
) : Interceptor {

    /**
     * Headers are rebuilt for every request, including retries.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()

        // Read auth headers from prefs at request time
        val authToken = KoardPrefsHelper.getApiKey(context)
        // Prefs are read on each request, so a new token or a switched location takes effect
        // without rebuilding the client.
        val activeLocationId = KoardPrefsHelper.getActiveLocationID(context)

        // API key is held in memory; it is null once the provider has been cleared.
        val apiKey = apiKeyProvider.get()
            ?: throw IOException("Koard SDK has been deinitialized; call initialize() before making requests.")

        // A cleared key makes the call fail with an IOException, which surfaces as a failed
        // request instead of sending it without a key.
        val requestBuilder = originalRequest.newBuilder()
            .addHeader("x-koard-apikey", apiKey)

        // Without a stored token, the request carries only the API key.
        authToken?.let { requestBuilder.addHeader("Authorization", "Bearer $it") }

        // Add X-Location-ID header for non-login requests
        val isLoginRequest = originalRequest.url.encodedPath.contains("/v1/merchant/login")
        // This is a substring match on the encoded path. Only paths containing /v1/merchant/login
        // skip the location header, and a location the request already names is kept.
        if (!isLoginRequest && originalRequest.header("X-Location-ID") == null) {
            activeLocationId?.let { requestBuilder.addHeader("X-Location-ID", it) }
        }

        return chain.proceed(requestBuilder.build())
    }
}
