package com.pelvinex.kic.sdk.common.ipc

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A button the kernel shows on its tap screen, in dp.
 */
@Parcelize
data class ButtonProperties(
    val name: String,
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
) : Parcelable
