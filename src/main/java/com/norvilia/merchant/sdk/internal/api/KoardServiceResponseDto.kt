package com.norvilia.merchant.sdk.internal.api

// Base for all Koard service responses.
internal sealed class KoardServiceResponseDto
