package com.norvilia.merchant.sdk.domain

/**
 * Koard Prepare Status Events (70-75, 80-199)
 */
sealed class KoardPrepareStatus {
    /**
     * Nullable so Unknown can carry a missing code; the fixed statuses only default their code, so
     * a caller can still pass a different value.
     */
    abstract val code: Int?
    
    // Status codes (70-75)
    data class Called(override val code: Int? = 70) : KoardPrepareStatus()
    data class AuthenticationInProgress(override val code: Int? = 71) : KoardPrepareStatus()
    data class AttestationInProgress(override val code: Int? = 72) : KoardPrepareStatus()
    data class GettingConfigurations(override val code: Int? = 73) : KoardPrepareStatus()
    data class ParsingConfigurations(override val code: Int? = 74) : KoardPrepareStatus()
    data class Done(override val code: Int? = 75) : KoardPrepareStatus()
    
    // Error codes (80-199)
    data class Error(override val code: Int?) : KoardPrepareStatus()
    
    // Fallback for unknown codes
    data class Unknown(override val code: Int?) : KoardPrepareStatus()
    
    companion object {
        /**
         * Get prepare status from Int? code, returning Unknown for unrecognized values.
         * This ensures that null, unknown, or unhandleable codes are represented as Unknown.
         */
        fun fromCode(code: Int?): KoardPrepareStatus {
            // Codes 76-79, below 70 and above 199 all fall through to Unknown; Error keeps the raw
            // code so distinct errors stay distinguishable.
            return when (code) {
                null -> Unknown(null)
                // Status codes (70-75)
                70 -> Called()
                71 -> AuthenticationInProgress()
                72 -> AttestationInProgress()
                73 -> GettingConfigurations()
                74 -> ParsingConfigurations()
                75 -> Done()
                // Error codes (80-199)
                in 80..199 -> Error(code)
                else -> Unknown(code)
            }
        }
    }
}
