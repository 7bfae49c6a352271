package com.norvilia.merchant.sdk.domain.exception

import com.norvilia.merchant.sdk.domain.KoardError
import com.norvilia.merchant.sdk.domain.KoardErrorType

/**
 * A general exception that is thrown for all Koard errors.
 */
class KoardException(cause: Throwable? = null, val error: KoardError = KoardError(
    "Koard Merchant SDK has encountered a fatal error. If this continues contact support.", KoardErrorType.GeneralError
)) : Exception(error.shortMessage, cause)
