/*
 * Defines the closed set of backend targets: two fixed presets and a caller-built custom variant,
 * each carrying three base URLs plus a short name chosen by matching on the concrete type.
 */
package com.norvilia.merchant.sdk.domain

public sealed class KoardEnvironment(
    internal val koardApiUrl: String,
    internal val enrollmentUrl: String,
    internal val visaCloudPosUrl: String
) {
    /**
     * Custom returns whatever name it was given, defaulting to "custom", so this name alone need
     * not identify a unique set of URLs.
     */
    internal val environmentName: String
        get() = when (this) {
            is UAT -> "uat"
            is PROD -> "prod"
            is Custom -> this.name
        }

    public object UAT : KoardEnvironment(
        koardApiUrl = "https://api.uat.payments-vendor.example",
        enrollmentUrl = "https://api.uat.payments-vendor.example",
        visaCloudPosUrl = "https://sandbox.cloudpos.digital.pelvinex.com"
    )

    public object PROD : KoardEnvironment(
        koardApiUrl = "https://api.payments-vendor.example",
        enrollmentUrl = "https://api.payments-vendor.example",
        visaCloudPosUrl = "https://cloudpos.digital.pelvinex.com"
    )

    /**
     * Its URLs reach the base class exactly as passed, without checks.
     */
    public class Custom(
        koardApiUrl: String,
        enrollmentUrl: String,
        visaCloudPosUrl: String,
        public val name: String = "custom"
    ) : KoardEnvironment(koardApiUrl, enrollmentUrl, visaCloudPosUrl)
}
