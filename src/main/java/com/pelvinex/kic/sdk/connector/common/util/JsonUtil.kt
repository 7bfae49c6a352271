package com.pelvinex.kic.sdk.connector.common.util

import com.norvilia.kotlinx.serialization.json.Json
import com.norvilia.kotlinx.serialization.serializer

object JsonUtil {
    inline fun <reified Type> toObject(input: String): Type {
        // The serializer comes from the reified type; malformed or mismatched input throws.
        return Json.decodeFromString(
            Json.serializersModule.serializer<Type>(),
            input
        )
    }
}
