package com.pelvinex.kic.sdk.connector.common.util

import android.content.Context
import com.pelvinex.kic.sdk.connector.data.local.Preferences

object ConnectorUtil {
    /**
     * Returns true when a VAC device id is already stored in the preferences.
     */
    fun isDeviceMigrationNeeded(context: Context): Boolean {
        val inAppVacDeviceId = Preferences.getInstance(context).getString(context, "vacDeviceId")
        // Only a non-empty stored id means migration is needed; an empty string means none.
        return inAppVacDeviceId.isNotEmpty()
    }
}
