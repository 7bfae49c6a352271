package com.norvilia.merchant.sdk.domain

/**
 * Sealed class representing different states of certificate generation
 */
sealed class CertificateState {
    /**
     * These states are singletons, so they can be compared by identity.
     */
    object Idle : CertificateState()
    object Generating : CertificateState()
    object Generated : CertificateState()
    data class Failed(val error: String) : CertificateState()
}
