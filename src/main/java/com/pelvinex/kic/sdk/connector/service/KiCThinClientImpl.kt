package com.pelvinex.kic.sdk.connector.service

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import com.pelvinex.kic.sdk.common.ipc.UnenrollDeviceResponseMessage
import com.pelvinex.kic.sdk.common.status.ConnectorStatus
import com.pelvinex.kic.sdk.common.status.GeneralStatus
import com.pelvinex.kic.sdk.connector.common.util.AsyncUtil
import com.pelvinex.kic.sdk.connector.data.KiCSdkException
import com.pelvinex.kic.sdk.connector.message.KernelMessageParser
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.Executor

/**
 * The connection to the kernel app's bound service, and the protocol both sides speak: one request
 * [Message] per call, whose `what` is a `MSG_` code and whose data holds the `KEY_` arguments,
 * answered by reply Messages to its `replyTo`, whose data holds the answer under the key that
 * [KernelMessageParser] reads. A transaction and prepare get several replies, the rest one.
 */
object KiCThinClientImpl {
    const val KERNEL_APP_PACKAGE = "com.pelvinex.kic.app.kernel"
    const val KERNEL_SERVICE_CLASS = "$KERNEL_APP_PACKAGE.KernelService"

    const val MSG_ELIGIBILITY = 1
    const val MSG_INITIALIZE = 2
    const val MSG_ENROLL = 3
    const val MSG_START_UP_SDK = 4
    const val MSG_SET_FOREGROUND = 5
    const val MSG_TRANSACTION_CONFIG = 6
    const val MSG_PREPARE = 7
    const val MSG_START_TRANSACTION = 8
    const val MSG_CANCEL_TRANSACTION = 9
    const val MSG_UNENROLL = 10

    const val KEY_SERVER_BASE_URL = "serverBaseUrl"
    const val KEY_SERVER_ENC_PUB = "serverEncPub"
    const val KEY_SERVER_AUTH_PUB = "serverAuthPub"
    const val KEY_ISO_LANGUAGE = "isoLanguage"
    const val KEY_ISO_COUNTRY = "isoCountry"
    const val KEY_VAC_DEVICE_ID = "vacDeviceId"
    const val KEY_DEVICE_AUTH_PUB_KID = "deviceAuthPubKID"
    const val KEY_X_VIA_HINT = "xViaHint"
    const val KEY_X_RANDOM_VALUE = "xRandomValue"
    const val KEY_FOREGROUND = "foreground"
    const val KEY_TRANSACTION = "transaction"

    @Volatile
    internal var isKernelServiceBound = false

    /** Why the last bind failed, as a [ConnectorStatus] code. */
    @Volatile
    internal var failureReasonCode: Int? = null

    private var kernelMessenger: Messenger? = null
    private var connection: Pair<Context, ServiceConnection>? = null
    private val bindMutex = Mutex()
    private val replyThread by lazy { HandlerThread("KiCThinClient").apply { start() } }

    /**
     * Binds the kernel's service and suspends until it is connected (at most AsyncUtil's default
     * wait). Returns false, with [failureReasonCode] set, when it cannot be bound.
     */
    internal suspend fun doBindService(context: Context): Boolean {
        val appContext = context.applicationContext
        val connected = CompletableDeferred<Messenger?>()
        val serviceConnection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                connected.complete(service?.let(::Messenger))
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                isKernelServiceBound = false
                kernelMessenger = null
            }

            override fun onNullBinding(name: ComponentName?) {
                connected.complete(null)
            }
        }
        val intent = Intent().setClassName(KERNEL_APP_PACKAGE, KERNEL_SERVICE_CLASS)
        val bound = appContext.bindService(intent, Context.BIND_AUTO_CREATE, Executor { it.run() }, serviceConnection)
        val messenger = if (bound) AsyncUtil.runAsyncWithTimeout { connected.await() }.getOrNull() else null
        if (messenger == null) {
            if (bound) appContext.unbindService(serviceConnection)
            failureReasonCode = if (KiCThinClient.getInstance().isKernelAppInstalled(appContext).appInstalled) {
                ConnectorStatus.BindingError.code
            } else {
                ConnectorStatus.KernelAppNotInstalled.code
            }
            return false
        }
        kernelMessenger = messenger
        connection = appContext to serviceConnection
        isKernelServiceBound = true
        return true
    }

    /** Unbinds from the context the service was bound with. */
    internal fun unbindService() {
        connection?.let { (boundContext, serviceConnection) -> boundContext.unbindService(serviceConnection) }
        connection = null
        kernelMessenger = null
        isKernelServiceBound = false
    }

    /**
     * Sends one request, binding first when needed; the data of each reply goes into [replies]
     * (none is asked for when it is null). A bind or send failure throws [KiCSdkException] with
     * its [ConnectorStatus] code.
     */
    internal suspend fun send(context: Context, what: Int, args: Bundle, replies: SendChannel<Bundle>?) {
        if (!bindMutex.withLock { isKernelServiceBound || doBindService(context) }) {
            throw KiCSdkException(failureReasonCode.toString())
        }
        val request = Message.obtain(null, what).apply {
            data = args
            replyTo = replies?.let { channel ->
                Messenger(Handler(replyThread.looper) { reply -> channel.trySend(reply.data); true })
            }
        }
        try {
            (kernelMessenger ?: throw RemoteException()).send(request)
        } catch (e: RemoteException) {
            isKernelServiceBound = false
            throw KiCSdkException(ConnectorStatus.ConnectorSendError.code.toString())
        }
    }

    /**
     * Sends one request and parses its one reply, waiting at most AsyncUtil's default; no reply
     * in that time throws [KiCSdkException] with [GeneralStatus.NoNetworkOrTimedOut].
     */
    internal suspend fun <T> call(context: Context, what: Int, args: Bundle, parse: (Bundle) -> T): T {
        val replies = Channel<Bundle>(Channel.UNLIMITED)
        send(context, what, args, replies)
        val reply = AsyncUtil.runAsyncWithTimeout { replies.receive() }
            .getOrElse { throw KiCSdkException(GeneralStatus.NoNetworkOrTimedOut.code.toString()) }
        return parse(reply)
    }

    internal suspend fun unenrollDeviceAndWait(context: Context, vacDeviceId: String): UnenrollDeviceResponseMessage =
        call(
            context,
            MSG_UNENROLL,
            Bundle().apply { putString(KEY_VAC_DEVICE_ID, vacDeviceId) },
            KernelMessageParser::parseUnenrollDeviceResponseMessage,
        )
}
