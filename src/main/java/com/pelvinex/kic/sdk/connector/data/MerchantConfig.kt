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
    var isoLanguage: String? = null
    var isoCountry: String? = null
}
