package com.pelvinex.kic.sdk.connector.data

/**
 * This class contains KiC SDK specific exception.
 */
class KiCSdkException : RuntimeException {
    var errorMessage: String? = null

    /**
     * Instantiates a new Exception.
     *
     * @param errorMessage the error message
     */
    constructor(errorMessage: String?) {
        this.errorMessage = errorMessage
    }

    /**
     * Instantiates a new Exception.
     */
    constructor()

    @Synchronized
    override fun fillInStackTrace(): Throwable {
        // Returning this without recording frames keeps construction cheap, so these exceptions
        // carry no stack trace.
        return this
    }
}
