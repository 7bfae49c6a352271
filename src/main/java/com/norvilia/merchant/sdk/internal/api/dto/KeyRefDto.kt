/*
 * Serializable value holding two required strings, use and kid.
 */
package com.norvilia.merchant.sdk.internal.api.dto

import kotlinx.serialization.Serializable

/**
 * Without defaults, decoding fails if either field is absent.
 */
@Serializable
internal data class KeyRefDto(
    val use: String,
    val kid: String,
)
