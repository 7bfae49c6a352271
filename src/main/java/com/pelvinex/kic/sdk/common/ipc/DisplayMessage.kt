package com.pelvinex.kic.sdk.common.ipc

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A message the kernel shows during a transaction. [toString] gives [messageId] as two hex digits,
 * e.g. `messageId=15`, which is how the SDK reads it.
 */
@Parcelize
data class DisplayMessage(
    val messageId: Int = 0,
    val text: String? = null,
) : Parcelable {
    override fun toString(): String = "DisplayMessage(messageId=%02X, text=%s)".format(messageId, text)
}
