package com.pelvinex.kic.sdk.connector.data

/**
 * Enrollment data of the device.
 *
 * @param [vacDeviceId] VAC device id
 * @param [deviceAuthPubKID] identifier of the public key used for device auth
 * @param [xViaHint] hint value for debugging VIA verification errors.
 * @param [xRandomValue] random value for debugging VIA verification errors.
 * @param [extras] any additional data.
 *
 */
data class EnrollmentConfig(
    val vacDeviceId: String,
    val deviceAuthPubKID: String,
    var xViaHint: String = "",
    var xRandomValue: String = "",
    var extras: Map<String, String>? = null
)
