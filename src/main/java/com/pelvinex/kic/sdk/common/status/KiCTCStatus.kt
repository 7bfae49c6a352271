package com.pelvinex.kic.sdk.common.status

/**
 * Common type for KiC TC/Application specific status.
 */
sealed interface KiCTCStatus
