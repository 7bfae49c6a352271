package com.pelvinex.kic.sdk.common.ipc

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Eligibility of the device: the codes of the checks it fails (EligibilityStatus), empty when eligible.
 */
@Parcelize
data class EligibilityResponseMessage(
    val failureList: List<Int> = emptyList(),
) : Parcelable
