/*
 * Serializable shape requiring an error string; a missing message or timestamp decodes as null.
 */
package com.norvilia.merchant.sdk.internal.api.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class ErrorResponseDto(
    val error: String,
    val message: String? = null,
    val timestamp: String? = null,
)
