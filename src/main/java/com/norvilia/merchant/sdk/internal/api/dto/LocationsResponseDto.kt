/*
 * Serializable wrapper that holds the list of locations read from a response body.
 */
package com.norvilia.merchant.sdk.internal.api.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class LocationsResponseDto(
    val locations: List<LocationResponseDto>,
)
