package com.norvilia.merchant.sdk.internal.api.dto

import kotlinx.serialization.Serializable

/**
 * Body of an account update; no caller sets a field of it yet.
 */
@Serializable
internal class UpdateAccountRequestDto
