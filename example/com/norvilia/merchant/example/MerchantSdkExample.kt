/*
 * Runs one full merchant session as a Robolectric test and prints each step's result instead of
 * asserting it. It turns NFC on in the shadow package manager, starts the kernel app and the
 * backend, and builds a live activity. Then, on an IO dispatcher, it runs the SDK: initialize,
 * login, pick a location, enroll, a tap sale, a tap refund, a transaction list, a receipt, logout
 * and deinit. The SDK calls run inside withContext because Robolectric runs the test on its main
 * thread, where the checkWorkerThread guard throws. The finally block stops the backend and then
 * the kernel even when a step throws.
 */
package com.norvilia.merchant.example

import android.app.Activity
import android.content.pm.FeatureInfo
import android.content.pm.PackageManager
import com.norvilia.merchant.backend.BackendStandIn
import com.norvilia.merchant.sdk.KoardMerchantSdk
import com.norvilia.merchant.sdk.domain.KoardEnvironment
import com.norvilia.merchant.sdk.domain.KoardLogLevel
import com.norvilia.merchant.sdk.domain.KoardTransaction
import com.pelvinex.kic.app.kernel.KernelAppStandIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's example: a host app that takes a sale by tap and refunds it, from `initialize` to
 * `deinit`. Robolectric is the host (Application, Activity, NFC); the kernel app and the merchant
 * backend are the stand-ins in stubs/. Run it with
 * `mvn -B test -Dtest=MerchantSdkExample -Dsurefire.failIfNoSpecifiedTests=false -Damount=1250`.
 */
@RunWith(RobolectricTestRunner::class)
class MerchantSdkExample {

    @Test
    fun run() {
        // A missing or non-numeric property falls back to 1250, so -Damount=abc still sells 1250.
        val amount = System.getProperty("amount")?.toIntOrNull() ?: 1250
        val application = RuntimeEnvironment.getApplication()
        // Both calls are made so that hasSystemFeature and the list of available features each
        // report NFC.
        shadowOf(application.packageManager).apply {
            setSystemFeature(PackageManager.FEATURE_NFC, true)
            addSystemAvailableFeature(FeatureInfo().apply { name = PackageManager.FEATURE_NFC })
        }
        val kernel = KernelAppStandIn.install(application)
        val backend = BackendStandIn.start()
        // setup() takes the activity through create, start and resume, so sale and refund get a
        // resumed activity.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        try {
            runBlocking {
                withContext(Dispatchers.IO) {
                    KoardMerchantSdk.initialize(
                        application,
                        backend.apiKey,
                        KoardEnvironment.Custom("${backend.baseUrl}/", "${backend.baseUrl}/", backend.baseUrl),
                        logLevel = KoardLogLevel.NONE,
                    )
                    val sdk = KoardMerchantSdk.getInstance()
                    println("login: ${sdk.login(backend.merchantCode, backend.merchantPin)}")
                    val locations = sdk.getLocations().getOrThrow()
                    println("locations: ${locations.map { "${it.id} (${it.name})" }}")
                    // first() throws NoSuchElementException when the backend returns no locations.
                    sdk.setActiveLocation(locations.first().id)
                    println("active location: ${sdk.activeLocation.value?.name}")
                    println("enroll: ${sdk.enrollDevice()}")
                    println("ready: ${sdk.refreshReadinessChecks()}, ${sdk.readinessState.value.statusMessage}")

                    println("sale of $amount:")
                    // last() suspends until the reader flow completes and keeps only its final
                    // emission; onEach prints every emission on the way, and an empty flow makes
                    // last() throw.
                    val sale = sdk.sale(activity, amount)
                        .onEach { println("  reader: ${it.readerStatus} ${it.displayMessage.orEmpty()}") }
                        .last()
                    println("sale: ${sale.finalStatus}")
                    // The !! throws when the sale ended without a transaction id.
                    val paid = sdk.getTransaction(sale.transactionId!!).getOrThrow()
                    println("transaction: ${describe(paid)}")

                    println("refund by tap:")
                    // refund returns a nullable flow, and the !! throws when it is null.
                    val refund = sdk.refund(activity, paid.transactionId, paid.totalAmount, withTap = true)!!
                        .onEach { println("  reader: ${it.readerStatus} ${it.displayMessage.orEmpty()}") }
                        .last()
                    println("refund: ${refund.finalStatus} ${refund.transaction?.let(::describe)}")

                    // This requests the first page of at most 10; total can be larger than the
                    // list printed.
                    val list = sdk.getTransactions(limit = 10, offset = 0).getOrThrow()
                    println("transactions (${list.total}):")
                    list.transactions.forEach { println("  ${describe(it)}") }
                    println("receipt: ${sdk.sendReceipt(paid.transactionId, "buyer@example.com", null).getOrThrow()}")
                    sdk.logout()
                    println("logged out: ${!sdk.isAuthenticated()}")
                    sdk.deinit()
                    println("initialized after deinit: ${KoardMerchantSdk.isInitialized()}")
                }
            }
        } finally {
            // Shutdown runs in the reverse of start order.
            backend.stop()
            kernel.stop()
        }
    }

    /**
     * Builds a one-line summary used for the sale, the refund and every listed transaction.
     */
    private fun describe(transaction: KoardTransaction) = with(transaction) {
        "$transactionId $transactionType $status $totalAmount $currency (refunded $refunded)"
    }
}
