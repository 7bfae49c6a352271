package com.norvilia.merchant.sdk.domain

/**
 * SDK log levels; a message is written when its priority is at least the current level's. NONE has
 * the highest priority and no message carries it, so it silences all logging.
 */
enum class KoardLogLevel(val priority: Int) {
    VERBOSE(2),
    DEBUG(3),
    INFO(4),
    WARN(5),
    ERROR(6),
    NONE(Int.MAX_VALUE),
}
