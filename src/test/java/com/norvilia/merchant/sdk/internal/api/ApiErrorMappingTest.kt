/*
 * Runs the merchant and payment repositories against a local JDK HttpServer whose reply is set
 * step by step. This lets the tests see both the headers each request carries and the typed errors
 * the repositories produce. The handler records each request's path and three headers into seen,
 * then answers with the status and body held in answer. Tests set answer before a call and read
 * seen.last() after it. Result-returning calls are unwrapped through error(), while login calls
 * are expected to throw.
 */
package com.norvilia.merchant.sdk.internal.api

import com.norvilia.merchant.sdk.domain.KoardErrorType
import com.norvilia.merchant.sdk.domain.exception.KoardException
import com.norvilia.merchant.sdk.internal.api.repository.MerchantRepositoryImpl
import com.norvilia.merchant.sdk.internal.api.repository.PaymentRepositoryImpl
import com.norvilia.merchant.sdk.internal.utils.KoardPrefsHelper
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.SerializationException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class ApiErrorMappingTest {

    /**
     * Path and the three watched headers of one request; a header absent from the request is
     * stored as null.
     */
    private class Seen(val path: String, val headers: Map<String, String?>)

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Appended from the server's handler thread and read from the test thread, hence the
     * copy-on-write list.
     */
    private val seen = CopyOnWriteArrayList<Seen>()
    /** Status and body the server answers with; an empty body is sent as none. */
    @Volatile private var answer = 200 to "[]"
    /**
     * Port 0 lets the system pick a free port on the loopback address; backlog 0 leaves the queue
     * length to the system default.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val baseUrl get() = "http://127.0.0.1:${server.address.port}/"
    /**
     * One provider is shared by every client built in a test, so clearing it affects clients that
     * already exist.
     */
    private val keyProvider = ApiKeyProvider("key_1")

    @Before
    fun setUp() {
        // Each request is recorded before the reply is sent; repeated header values are joined
        // with ", ".
        server.createContext("/") { exchange ->
            val h = exchange.requestHeaders
            seen += Seen(exchange.requestURI.path, listOf("x-koard-apikey", "Authorization", "X-Location-ID").associateWith { h[it]?.joinToString() })
            val (status, body) = answer
            val bytes = body.toByteArray()
            // A length of -1 tells HttpServer there is no body, so an empty body reaches the
            // client as none rather than as a zero-length chunked reply.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1L else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
            exchange.close()
        }
        // Must start before the first request; tearDown stops it with no delay.
        server.start()
    }

    @After
    fun tearDown() = server.stop(0)

    /**
     * Built anew on each call from the current base URL, with the same API object passed for both
     * constructor arguments.
     */
    private fun merchants() = ApiClient.createMerchantsApi(baseUrl, app, keyProvider, 5).let { MerchantRepositoryImpl(it, it) }
    private fun payments() = PaymentRepositoryImpl(ApiClient.createPaymentsApi(baseUrl, app, keyProvider, 5))
    /**
     * Runs a suspending repository call on the IO dispatcher and blocks the test until it
     * finishes.
     */
    private fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }
    /**
     * A successful Result has no exception, so the cast throws and the test errors out instead of
     * reading a missing error.
     */
    private fun Result<*>.error() = (exceptionOrNull() as KoardException).error

    @Test
    fun authInterceptorAddsKeyTokenAndLocationFromPrefsAtRequestTime() {
        val repository = merchants()
        io { repository.getLocations() }
        // Nothing in this test has set a token or location yet, so only the API key header is
        // present.
        assertEquals(mapOf("x-koard-apikey" to "key_1", "Authorization" to null, "X-Location-ID" to null), seen.last().headers)

        // Prefs are read per request: the same client now sends the token and the location.
        KoardPrefsHelper.setApiKey(app, "tok_1")
        KoardPrefsHelper.setActiveLocationID(app, "loc_1")
        io { repository.getLocations() }
        assertEquals(mapOf("x-koard-apikey" to "key_1", "Authorization" to "Bearer tok_1", "X-Location-ID" to "loc_1"), seen.last().headers)

        // A location the request names is kept, not joined by the active one.
        io { repository.getTransactions(limit = 1, locationId = "loc_2") }
        assertEquals("loc_2", seen.last().headers["X-Location-ID"])

        // Login goes without the location.
        io { runCatching { repository.merchantLogin("M-1", "0000") } }
        assertEquals("/v1/merchant/login", seen.last().path)
        assertEquals(mapOf("x-koard-apikey" to "key_1", "Authorization" to "Bearer tok_1", "X-Location-ID" to null), seen.last().headers)

        // A cleared key stops the request before it is sent.
        keyProvider.clear()
        // Counted before the call so the last assertion can check that no request was recorded.
        val sent = seen.size
        val cleared = io { repository.getLocations() }.error()
        // The failure surfaces as a ConnectionError whose message carries the IOException text.
        assertEquals(KoardErrorType.KoardServiceErrorType.ConnectionError, cleared.errorType)
        assertEquals("IOException: Koard SDK has been deinitialized; call initialize() before making requests.", cleared.shortMessage)
        assertEquals(sent, seen.size)
    }

    @Test
    fun resultCallsTurnStatusesAndBodiesIntoTypedFailures() {
        val merchants = merchants()
        val payments = payments()
        // An answer applies to every call until it is changed.
        answer = 404 to "Location loc_x not found"
        io { merchants.getLocation("loc_x") }.error().let {
            assertEquals(KoardErrorType.KoardServiceErrorType.HttpError(404), it.errorType)
            assertEquals("Location loc_x not found", it.shortMessage)
        }
        // The location id becomes part of the request path.
        assertEquals("/v1/merchant/locations/loc_x", seen.last().path)
        answer = 404 to "Transaction txn_x not found"
        io { payments.getTransaction("txn_x") }.error().let {
            assertEquals(KoardErrorType.KoardServiceErrorType.HttpError(404), it.errorType)
            assertEquals("Transaction txn_x not found", it.shortMessage)
        }
        // A blank body falls back to the status line.
        answer = 500 to ""
        // Both repositories treat a blank 500 the same way.
        listOf(io { merchants.getTerminal("t") }.error(), io { payments.getTransaction("t") }.error()).forEach {
            assertEquals(KoardErrorType.KoardServiceErrorType.HttpError(500), it.errorType)
            assertEquals("HTTP 500 Internal Server Error", it.shortMessage)
        }
        // Success without a body is still a failure.
        answer = 204 to ""
        listOf(io { merchants.getMerchantAccount() }.error(), io { payments.getTransaction("t") }.error()).forEach {
            assertEquals(KoardErrorType.KoardServiceErrorType.UnexpectedError, it.errorType)
            assertEquals("Empty response body", it.shortMessage)
        }
        // An unreadable body: the merchant calls call it unparseable, the payment calls a connection error.
        answer = 200 to "<html>oops</html>"
        io { merchants.getMerchantAccount() }.let {
            assertEquals(KoardErrorType.KoardServiceErrorType.UnparseableResponse, it.error().errorType)
            assertTrue(it.error().shortMessage, it.error().shortMessage.startsWith("Could not parse server response: "))
        }
        io { payments.getTransaction("t") }.let {
            assertEquals(KoardErrorType.KoardServiceErrorType.ConnectionError, it.error().errorType)
            assertTrue(it.exceptionOrNull()?.cause is SerializationException)
        }
    }

    @Test
    fun loginThrowsTypedFailures() {
        val merchants = merchants()
        // Login calls throw rather than return a Result, so this catches the exception and fails
        // the test if none is thrown.
        fun loginError(block: suspend () -> Any): KoardException {
            try { io(block) } catch (e: KoardException) { return e }
            throw AssertionError("login should fail")
        }

        answer = 401 to "Invalid merchant credentials"
        loginError { merchants.merchantLogin("M-1", "0000") }.error.let {
            assertEquals(KoardErrorType.KoardServiceErrorType.HttpError(401), it.errorType)
            assertEquals("Invalid merchant credentials", it.shortMessage)
        }
        assertEquals("/v1/merchant/login", seen.last().path)
        answer = 401 to ""
        // With a blank body the message falls back to the status line, as it does for the Result
        // calls.
        assertEquals("HTTP 401 Unauthorized", loginError { merchants.merchantLoginWithAlias("a") }.error.shortMessage)
        answer = 200 to "{}"
        // An empty JSON object is reported as unparseable rather than as a successful login.
        assertEquals(KoardErrorType.KoardServiceErrorType.UnparseableResponse, loginError { merchants.merchantLogin("M-1", "1") }.error.errorType)
        // No server listens on port 1 of the loopback address, so the login gets a connection
        // failure and the fixed reachability message.
        val unreachable = ApiClient.createMerchantsApi("http://127.0.0.1:1/", app, keyProvider, 5).let { MerchantRepositoryImpl(it, it) }
        loginError { unreachable.merchantLogin("M-1", "1") }.error.let {
            assertEquals(KoardErrorType.KoardServiceErrorType.ConnectionError, it.errorType)
            assertEquals("Unable to reach Koard services at this time.", it.shortMessage)
        }
    }
}
