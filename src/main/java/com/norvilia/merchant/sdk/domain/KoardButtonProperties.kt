/*
 * Parcelable holder for a button's name and its position and size in dp.
 */
package com.norvilia.merchant.sdk.domain

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class KoardButtonProperties(
    val name: String,
    val xPositionDp: Int,
    val yPositionDp: Int,
    val widthDp: Int,
    val heightDp: Int,
) : Parcelable
