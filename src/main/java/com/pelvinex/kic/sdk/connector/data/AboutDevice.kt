package com.pelvinex.kic.sdk.connector.data

/**
 * Whether the kernel app is installed; [statusCode] is null, or a SecurityStatus code such as
 * 2000 when developer options are on.
 */
data class AboutDevice(
    val appInstalled: Boolean,
    val statusCode: Int?,
)
