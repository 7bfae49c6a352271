package com.norvilia.merchant.sdk.domain

/**
 * Sealed class representing different states of enrollment
 */
sealed class EnrollmentState {
    object NotEnrolled : EnrollmentState()
    object Enrolling : EnrollmentState()
    object Enrolled : EnrollmentState()
    /**
     * Failed is a data class, so failures with equal error text are equal.
     */
    data class Failed(val error: String) : EnrollmentState()
}
