/*
 * Connects client actions to a card-reader strategy and turns the strategy's events into client
 * callbacks. handleAction sends each request to a private method, and each method launches a
 * coroutine on the plugin scope. initialize builds the strategy once and starts the loop
 * coroutine, which initializes the device, replies, and then reads kardReaderEventChannel for as
 * long as it runs. The nullable strategy field is shared state: it is only set inside that
 * coroutine, so status, transaction and reset requests that arrive earlier return without any
 * reply. cleanUp cancels all child coroutines, and join also waits for loop, so initialize must
 * have run before join is called.
 */
package com.zalnotec.instore.kardreader

import android.content.Context
import android.hardware.usb.UsbManager
import android.util.Log
import com.zalnotec.instore.Plugin
import com.zalnotec.instore.kardreader.model.KardReaderStatus
import com.zalnotec.instore.kardreader.model.common.CardSwipeResponse
import com.zalnotec.instore.kardreader.model.message.TransactionStatusEventMessage
import com.zalnotec.instore.kardreader.model.response.InitializeResponse
import com.zalnotec.instore.kardreader.model.response.StartTransactionResponse
import com.zalnotec.instore.kardreader.strategy.KardReaderEvent
import com.zalnotec.instore.kardreader.strategy.KardReaderStrategy
import com.zalnotec.instore.kardreader.strategy.StrategyFactory
import com.zalnotec.instore.message.PluginErrorMessage
import com.zalnotec.instore.util.device.device
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import org.koin.core.component.inject

/**
 * The KardReader plugin listens for kard reader events and propagates those
 * to the client through the Plugin abstraction.
 */
class KardReader(
    private val strategyFactory: StrategyFactory = StrategyFactory(device)
) : Plugin<Action>(Config) {

    /**
     * Only initialize assigns this. Reading it before then throws
     * UninitializedPropertyAccessException, which is why join depends on an earlier INITIALIZE.
     */
    internal lateinit var loop: Job
    /**
     * Null until the loop coroutine starts. initialize uses it as its already-initialized check,
     * and the action methods use it to decide whether to do any work.
     */
    private var strategy: KardReaderStrategy? = null
    private val context: Context by inject()
    /**
     * Created with default capacity, so it is a rendezvous channel: each send from the strategy
     * suspends until eventLoop receives the event.
     */
    private val kardReaderEventChannel = Channel<KardReaderEvent>()

    override val actionSerializer: KSerializer<Action> = Action.serializer()

    private fun initialize(callbackUid: String) {
        // A repeated INITIALIZE after the strategy is set gets no reply for its callbackUid.
        if (strategy != null) return

        // The strategy receives the shared channel, and that is how its events reach eventLoop.
        val strategyInstance = strategyFactory.newInstance(
            context, scope, dispatchers, kardReaderEventChannel)

        loop = scope.launch(dispatchers.default) {
            strategy = strategyInstance
            // The device initialization result is wrapped and serialized as the reply to this
            // request's callbackUid.
            val initializeResponse = InitializeResponse(strategyInstance.initialize(context))

            sendSuccess(
                Action.INITIALIZE,
                json.encodeToString(InitializeResponse.serializer(), initializeResponse),
                callbackUid
            )

            // Suspends for the life of loop. Only cancellation or a closed channel ends it.
            eventLoop()
        }

        Log.d(TAG, "launched loop")
    }

    private suspend fun eventLoop() {
        // Runs every event dispatch on the main dispatcher, the same place the action methods send
        // their replies. Events pass no callbackUid because they are not answers to a specific
        // request.
        withContext(dispatchers.main) {
            // When this loop ends, including by cancellation, consumeEach cancels the channel, so
            // later sends from the strategy fail.
            kardReaderEventChannel.consumeEach { event ->
                when (event) {
                    is KardReaderEvent.TransactionStatusUpdate ->
                        sendSuccess(
                            Action.TRANSACTION_STATUS_CALLBACK,
                            json.encodeToString(TransactionStatusEventMessage.serializer(),
                                event.transactionStatusEventMessage)
                        )
                    is KardReaderEvent.Swipe.Success -> sendSuccess(
                        Action.SWIPE_CALLBACK,
                        json.encodeToString(CardSwipeResponse.serializer(), event.cardSwipe))
                    is KardReaderEvent.Swipe.Error -> sendFailure(Action.SWIPE_CALLBACK, event.message)
                    is KardReaderEvent.RequireDip ->
                        sendSuccess(Action.REQUIRE_DIP)
                    is KardReaderEvent.Dip.StartRead.Success ->
                        sendSuccess(Action.DIP_START_READ_CALLBACK)
                    is KardReaderEvent.Dip.StartRead.Error ->
                        sendFailure(Action.DIP_START_READ_CALLBACK, event.message)
                    is KardReaderEvent.Dip.Read.Success ->
                        sendSuccess(Action.DIP_READ_CALLBACK, event.arqcString)
                    is KardReaderEvent.Dip.Read.Error ->
                        sendFailure(Action.DIP_READ_CALLBACK, event.message)
                    is KardReaderEvent.Dip.CardRemove -> {
                        // DIP_CARD_REMOVED always goes out before the status notification.
                        sendSuccess(Action.DIP_CARD_REMOVED)
                        // Card removal also notifies the client of a status change.
                        sendSuccess(Action.STATUS_UPDATED_CALLBACK)
                    }
                    is KardReaderEvent.Dip.Timeout -> sendSuccess(Action.DIP_TIMEOUT)
                    is KardReaderEvent.Dip.FallbackToSwipe -> sendSuccess(Action.DIP_FALLBACK_TO_SWIPE)
                    is KardReaderEvent.Nfc.StartRead.Success ->
                        sendSuccess(Action.NFC_START_READ_CALLBACK)
                    is KardReaderEvent.Nfc.StartRead.Error ->
                        sendFailure(Action.NFC_START_READ_CALLBACK, event.message)
                    is KardReaderEvent.Nfc.Read.Success ->
                        sendSuccess(Action.NFC_READ_CALLBACK, event.arqcString)
                    is KardReaderEvent.Nfc.Read.Error ->
                        sendFailure(Action.NFC_READ_CALLBACK, event.message)
                    is KardReaderEvent.System.RebootRequested ->
                        sendSuccess(Action.REQUEST_REBOOT_CALLBACK)
                    is KardReaderEvent.System.StatusUpdated ->
                        sendSuccess(Action.STATUS_UPDATED_CALLBACK)
                    is KardReaderEvent.System.Reinitialized ->
                        sendSuccess(Action.REINITIALIZED_CALLBACK)
                    is KardReaderEvent.Error ->
                        reportError(Exception("Card reader error"))
                }
            }
        }
    }

    override fun reportError(exception: Exception) {
        // The exception text and its stack trace become a JSON PluginErrorMessage.
        val message = PluginErrorMessage(exception.toString(), exception.stackTrace.contentToString())
        // Errors travel as a success payload on REGISTER_PLUGIN_ERROR_CALLBACK, not through
        // sendFailure.
        sendSuccess(
            Action.REGISTER_PLUGIN_ERROR_CALLBACK,
            json.encodeToString(PluginErrorMessage.serializer(), message)
        )
    }

    /**
     * If the strategy is not set yet, the coroutine returns and the caller's callbackUid is never
     * answered.
     */
    private fun resetDevice(callbackUid: String) = scope.launch(dispatchers.io) {
        // Perform the device-related work on the IO dispatcher.

        val strategy = strategy ?: return@launch

        strategy.reset()

        // Finish work on the main dispatcher, where we send data back to the client.
        withContext(dispatchers.main) {
            // A successful reset replies with an empty payload.
            sendSuccess(
                Action.RESET_DEVICE,
                "",
                callbackUid
            )
        }
    }

    private fun startTransaction(callbackUid: String) = scope.launch(dispatchers.io) {
        val strategy = strategy ?: return@launch
        // Runs on the IO dispatcher. The response is serialized later, on main, together with the
        // send.
        val response = strategy.startTransaction()

        withContext(dispatchers.main) {
            sendSuccess(
                Action.START_TRANSACTION,
                json.encodeToString(StartTransactionResponse.serializer(), response),
                callbackUid
            )
        }
    }

    private fun cancelTransaction(callbackUid: String) = scope.launch(dispatchers.io) {
        // Unlike the other actions, this one replies even when there is no strategy. It simply
        // skips the cancel.
        strategy?.cancelTransaction()

        withContext(dispatchers.main) {
            sendSuccess(Action.CANCEL_TRANSACTION, callbackUid = callbackUid)
        }
    }

    private fun getStatus(callbackUid: String) = scope.launch(dispatchers.io) {
        val strategy = strategy ?: return@launch
        // The system USB service comes from the injected context, and the strategy uses it to
        // build the status.
        val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val kardReaderStatus = strategy.getStatus(manager)
        // Serialization happens on IO here. Only the send switches to main.
        val response = json.encodeToString(KardReaderStatus.serializer(), kardReaderStatus)

        withContext(dispatchers.main) {
            sendSuccess(
                Action.GET_STATUS,
                response,
                callbackUid
            )
        }
    }

    override fun cleanUp() {
        // Cancels loop and any in-flight action coroutines but leaves the scope itself active.
        scope.coroutineContext.cancelChildren()
    }

    override fun handleAction(action: Action, data: String?, callbackUid: String?) {
        // Only these five request actions start work. Callback actions and anything else are
        // ignored.
        when (action) {
            // For the handled actions, a null callbackUid throws NullPointerException at the !!
            // before any coroutine is launched.
            Action.INITIALIZE -> initialize(callbackUid!!)
            Action.GET_STATUS -> getStatus(callbackUid!!)
            Action.START_TRANSACTION -> startTransaction(callbackUid!!)
            Action.CANCEL_TRANSACTION -> cancelTransaction(callbackUid!!)
            Action.RESET_DEVICE -> resetDevice(callbackUid!!)
            else -> Unit
        }
    }

    /**
     * Cleans up and suspends until its loop coroutine has completed.
     */
    internal suspend fun join() {
        // Must come first: eventLoop never finishes while the channel stays open, so without this
        // cancellation loop.join would wait forever.
        cleanUp()
        loop.join()
    }

    companion object {
        /**
         * Tag used for this plugin's Log.d output.
         */
        const val TAG = "KardReader"
    }
}
