package com.pelvinex.kic.sdk.connector.data

/**
 * Merchant configuration given to the kernel at init.
 *
 * @param [serverBaseUrl] base URL of the server the kernel authorises payments at
 * @param [serverEncPub] the server's encryption public key
 * @param [serverAuthPub] the server's authentication public key
 */
data class MerchantConfig(
    val serverBaseUrl: String,
    val serverEncPub: String,
    val serverAuthPub: String,
) {
    // Set as properties, or with setIsoLanguage/setIsoCountry; the JVM names keep the two apart.
    @set:JvmName("isoLanguage")
    var isoLanguage: String? = null

    @set:JvmName("isoCountry")
    var isoCountry: String? = null

    fun setIsoLanguage(isoLanguage: String) {
        this.isoLanguage = isoLanguage
    }

    fun setIsoCountry(isoCountry: String) {
        this.isoCountry = isoCountry
    }

    companion object {
        /** The same configuration, by the p_ names that the SDK's init passes. */
        operator fun invoke(p_endpoint: String, p_encKey: String, p_authKey: String) =
            MerchantConfig(serverBaseUrl = p_endpoint, serverEncPub = p_encKey, serverAuthPub = p_authKey)
    }
}
