/*
 * Holds a parsed JSON element together with an accompanying source string.
 */
package com.norvilia.merchant.sdk.internal.utils

import kotlinx.serialization.json.JsonElement

internal data class DecodedPayload(val element: JsonElement, val source: String)
