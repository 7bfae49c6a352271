/*
 * Builds the Retrofit services for payments, merchants and accounts. Each service gets its own
 * OkHttpClient: AuthInterceptor adds the auth headers first, and the logging interceptor then
 * records the call. All three share one Json setup that tolerates extra or loosely formatted
 * fields and leaves default-valued fields out of request bodies. A timeout of zero or less falls
 * back to 30 seconds.
 */
package com.norvilia.merchant.sdk.internal.api

import android.content.Context
import kotlinx.serialization.json.Json
import com.norvilia.merchant.sdk.domain.KoardLogLevel
import com.norvilia.merchant.sdk.internal.utils.KoardLog
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Factory for building the Retrofit API instances.
 */
internal object ApiClient {
    /**
     * In seconds, and used for the connect, read and write timeouts.
     */
    private const val DEFAULT_TIMEOUT = 30L

    private val json = Json {
        // Response fields that the DTOs do not declare are skipped instead of raising a
        // SerializationException.
        ignoreUnknownKeys = true
        isLenient = true
        // Properties still holding their default value are left out of the encoded request JSON.
        encodeDefaults = false
    }

    /**
     * The level is read once, when the client is built. Any KoardLog level other than NONE selects
     * BASIC, which logs the method, URL, status and timing but not headers or bodies.
     */
    private fun buildLoggingInterceptor() = HttpLoggingInterceptor().apply {
        level =
            if (KoardLog.level == KoardLogLevel.NONE) HttpLoggingInterceptor.Level.NONE
            else HttpLoggingInterceptor.Level.BASIC
        // Redaction only matters at HEADERS level or above, but it keeps the API key and bearer
        // token masked if the level is ever raised.
        redactHeader("x-koard-apikey")
        redactHeader("Authorization")
    }

    /**
     * Auth is added before logging, so the logger sees the request after the headers have been
     * injected.
     */
    private fun createOkHttpClient(
        context: Context,
        apiKeyProvider: ApiKeyProvider,
        timeoutSeconds: Long = DEFAULT_TIMEOUT,
    ) = OkHttpClient.Builder()
        .addInterceptor(AuthInterceptor(context, apiKeyProvider))
        .addInterceptor(buildLoggingInterceptor())
        .connectTimeout(timeoutSeconds.takeIf { it > 0 } ?: DEFAULT_TIMEOUT, TimeUnit.SECONDS)
        .readTimeout(timeoutSeconds.takeIf { it > 0 } ?: DEFAULT_TIMEOUT, TimeUnit.SECONDS)
        .writeTimeout(timeoutSeconds.takeIf { it > 0 } ?: DEFAULT_TIMEOUT, TimeUnit.SECONDS)
        .build()

    /**
     * Every factory call builds a fresh OkHttpClient, so the three APIs do not share a connection
     * pool or dispatcher. Retrofit rejects a baseUrl that does not end in '/'.
     */
    fun createPaymentsApi(
        baseUrl: String,
        context: Context,
        apiKeyProvider: ApiKeyProvider,
        timeoutSeconds: Long = DEFAULT_TIMEOUT,
    ): PaymentsApi =
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(createOkHttpClient(context, apiKeyProvider, timeoutSeconds))
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(PaymentsApi::class.java)

    fun createMerchantsApi(
        baseUrl: String,
        context: Context,
        apiKeyProvider: ApiKeyProvider,
        timeoutSeconds: Long = DEFAULT_TIMEOUT,
    ): MerchantsApi =
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(createOkHttpClient(context, apiKeyProvider, timeoutSeconds))
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(MerchantsApi::class.java)

    fun createAccountsApi(
        baseUrl: String,
        context: Context,
        apiKeyProvider: ApiKeyProvider,
        timeoutSeconds: Long = DEFAULT_TIMEOUT,
    ): AccountsApi =
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(createOkHttpClient(context, apiKeyProvider, timeoutSeconds))
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(AccountsApi::class.java)
}
