package com.norvilia.merchant.sdk.domain

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

sealed class KoardErrorType : Parcelable {

    /** Connector, binding and kernel app errors. */
    sealed class KicConnectorError : KoardErrorType() {
        /**
         * Parcelize restores an object as its single instance, so identity checks still hold after
         * unparceling.
         */
        @Parcelize
        object BindingError : KicConnectorError()

        @Parcelize
        object ConnectorSendError : KicConnectorError()

        @Parcelize
        object KernelParseError : KicConnectorError()

        @Parcelize
        object ConnectorParseError : KicConnectorError()

        @Parcelize
        object KernelAppNotInstalled : KicConnectorError()

        @Parcelize
        object PlayProtectOrVerifyAppDisabled : KicConnectorError()

        @Parcelize
        object KernelAppBusyWithAnotherMerchant : KicConnectorError()
    }

    /** General errors: network, Android version and required app updates. */
    sealed class KicGeneralError : KoardErrorType() {
        @Parcelize
        object NoNetworkOrTimedOut : KicGeneralError()

        @Parcelize
        object UnsupportedAndroidVersion : KicGeneralError()

        @Parcelize
        object TapToPayReadyAppUpdateRequired : KicGeneralError()
    }
}
