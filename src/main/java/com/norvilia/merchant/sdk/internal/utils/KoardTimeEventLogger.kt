/*
 * Times named events and logs the results. startMeasure records a wall-clock start time for each
 * event name and measure id pair, and endMeasure removes that start, computes the duration and
 * logs it together with the caller's Bundle. init must be called with enabled true before any
 * start is recorded. endMeasure also needs the context to be attached, so after clear it logs a
 * notice and returns without measuring.
 */
package com.norvilia.merchant.sdk.internal.utils

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import java.util.UUID

/**
 * KoardTimeEventLogger measures the duration of events and logs the timing results.
 */
class KoardTimeEventLogger {
    private var enabled = false
    private var context: Context? = null

    /**
     * Keys pair the event name with the measure id, so several runs of one event can be timed at
     * once. An entry leaves only through a matching endMeasure.
     */
    private val timingMap = mutableMapOf<MeasureKey, Long>()

    fun init(context: Context, enabled: Boolean) {
        this.context = context
        this.enabled = enabled
    }

    fun clear() {
        context = null
    }

    /**
     * Generates a random id for the caller. That same id must be passed to endMeasure with the
     * same eventName.
     */
    fun startMeasure(eventName: String): String {
        val measureId = UUID.randomUUID().toString()
        startMeasure(eventName, measureId)
        return measureId
    }

    /**
     * Start times are recorded only while logging is enabled, and endMeasure removes them.
     * Repeating an eventName and measureId pair overwrites the earlier start.
     */
    fun startMeasure(eventName: String, measureId: String) {
        if (enabled) timingMap[MeasureKey(eventName, measureId)] = System.currentTimeMillis()
    }

    @SuppressLint("MissingPermission")
    fun endMeasure(eventName: String, measureId: String, params: Bundle) {
        if (!enabled) return

        // This check runs before the map lookup, so after clear the recorded start stays in
        // timingMap.
        if (context == null) {
            KoardLog.d("End measure for event (eventName=$eventName, measureId=$measureId) impossible, context is detached.")
            return
        }

        val startTimeForEvent = timingMap.remove(MeasureKey(eventName, measureId))
        if (startTimeForEvent == null) {
            KoardLog.d("End measure for event (eventName=$eventName, measureId=$measureId) unrecognized. Did you call startMeasure first?")
            return
        }

        val endTimeForEvent = System.currentTimeMillis()
        // Uses wall-clock milliseconds, so a start of 1000 and an end of 1250 give 250.
        val durationMs = endTimeForEvent - startTimeForEvent

        val internalBundle =
            Bundle().apply {
                putString(PARAM_MEASURE_ID, measureId)
                putLong(PARAM_START_TIME, startTimeForEvent)
                putLong(PARAM_END_TIME, endTimeForEvent)
                putLong(PARAM_DURATION, durationMs)
            }

        // params is merged last, so a caller key such as duration replaces the computed value.
        val finalBundle = mergeBundles(internalBundle, params)
        KoardLog.d("Timing event: %s %s", eventName, finalBundle)
    }

    private fun mergeBundles(bundle1: Bundle, bundle2: Bundle): Bundle =
        Bundle().apply {
            putAll(bundle1)
            putAll(bundle2)
        }

    private data class MeasureKey(val eventName: String, val measureId: String)

    companion object {
        private const val PARAM_MEASURE_ID = "measure_id"
        private const val PARAM_START_TIME = "start_time"
        private const val PARAM_END_TIME = "end_time"
        private const val PARAM_DURATION = "duration"

        const val PARAM_VAC_TRANSACTION_ID = "vac_transaction_id"

        const val EVENT_START_TRANSACTION = "KOARD_start_transaction"
        const val EVENT_PROVISION_DEVICE = "KOARD_provision_device"
        const val EVENT_REGISTER_DEVICE = "KOARD_register_device"
        const val EVENT_ENABLE_NFC_TRANSACTIONS_TOTAL = "KOARD_enable_nfc_transactions_total"
        const val EVENT_ENROLL_WITH_VISA_KOARD = "KOARD_enroll_with_visa_koard_api"
        const val EVENT_ENROLL_WITH_VISA_THIN_CLIENT = "KOARD_enroll_with_visa_thin_client"
        const val EVENT_INITIALIZE_CLIENT = "KOARD_initialize_client"
        const val EVENT_FETCH_STORES = "KOARD_fetch_stores"
    }
}
