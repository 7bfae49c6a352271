/*
 * Decodes JSON text into the caller's reified type with the default Json configuration; invalid
 * input throws.
 */
package com.pelvinex.kic.sdk.connector.common.util

import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

object JsonUtil {
    inline fun <reified Type> toObject(input: String): Type {
        return Json.decodeFromString(
            Json.serializersModule.serializer<Type>(),
            input
        )
    }
}
