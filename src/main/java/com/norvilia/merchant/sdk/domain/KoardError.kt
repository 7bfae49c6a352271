/*
 * An error value made Parcelable so it can be passed in Android Bundles.
 */
package com.norvilia.merchant.sdk.domain

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
public data class KoardError(
    val shortMessage: String,
    val errorType: KoardErrorType,
) : Parcelable
