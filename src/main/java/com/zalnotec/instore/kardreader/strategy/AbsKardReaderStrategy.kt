/*
 * Base class for reader strategies that turns reader callbacks into KardReaderEvent values on a
 * shared send channel. The default pluginListener maps each IPluginListener callback to exactly
 * one event, and most carry the callback's message, cryptogram string or swipe data as their
 * payload. Events go out through send, which hands each one to a new coroutine in the given scope,
 * so callbacks return without waiting for the channel. Subclasses inherit the listener and send,
 * and can use hasUsbPermission to check access to a reader before talking to it.
 */
package com.zalnotec.instore.kardreader.strategy

import android.hardware.usb.UsbManager

import com.zalnotec.instore.kardreader.common.IPluginListener
import com.zalnotec.instore.kardreader.magtek.common.util.device.DeviceUtil
import com.zalnotec.instore.kardreader.model.common.CardSwipeResponse
import com.zalnotec.instore.kardreader.model.common.ProductId
import com.zalnotec.instore.kardreader.model.message.TransactionStatusEventMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.launch

abstract class AbsKardReaderStrategy(
    channel: SendChannel<KardReaderEvent>,
    private val scope: CoroutineScope,
) : KardReaderStrategy {
    /**
     * Protected so subclasses can post events without going through the listener.
     */
    protected val channel: SendChannel<KardReaderEvent> = channel

    /**
     * Open so a subclass can replace or extend the callback-to-event mapping while still reusing
     * send.
     */
    protected open val pluginListener: IPluginListener =
        object : IPluginListener {
            override fun dipStartReadSuccess() {
                send(KardReaderEvent.Dip.StartRead.Success)
            }

            override fun dipStartReadError(message: String) {
                send(KardReaderEvent.Dip.StartRead.Error(message))
            }

            override fun dipReadSuccess(arqcString: String) {
                send(KardReaderEvent.Dip.Read.Success(arqcString))
            }

            override fun dipReadError(message: String) {
                send(KardReaderEvent.Dip.Read.Error(message))
            }

            override fun dipRemove() {
                send(KardReaderEvent.Dip.CardRemove)
            }

            override fun dipTimeout() {
                send(KardReaderEvent.Dip.Timeout)
            }

            override fun dipFallbackToSwipe() {
                send(KardReaderEvent.Dip.FallbackToSwipe)
            }

            override fun nfcStartReadSuccess() {
                send(KardReaderEvent.Nfc.StartRead.Success)
            }

            override fun nfcStartReadError(message: String) {
                send(KardReaderEvent.Nfc.StartRead.Error(message))
            }

            override fun nfcReadSuccess(arqcString: String) {
                send(KardReaderEvent.Nfc.Read.Success(arqcString))
            }

            override fun nfcReadError(message: String) {
                send(KardReaderEvent.Nfc.Read.Error(message))
            }

            override fun swipeSuccess(cardSwipe: CardSwipeResponse) {
                send(KardReaderEvent.Swipe.Success(cardSwipe))
            }

            override fun swipeError(message: String) {
                send(KardReaderEvent.Swipe.Error(message))
            }

            override fun requireDip() {
                send(KardReaderEvent.RequireDip)
            }

            override fun transactionStatus(transactionStatusEventMessage: TransactionStatusEventMessage) {
                send(KardReaderEvent.TransactionStatusUpdate(transactionStatusEventMessage))
            }

            // Only the fact of an error is forwarded, because KardReaderEvent.Error takes no
            // arguments and the exception is not passed on.
            override fun onError(exception: Exception) {
                send(KardReaderEvent.Error)
            }

            override fun requestReboot() {
                send(KardReaderEvent.System.RebootRequested)
            }

            override fun statusUpdated() {
                send(KardReaderEvent.System.StatusUpdated)
            }

            override fun reinitialized() {
                send(KardReaderEvent.System.Reinitialized)
            }
        }

    /**
     * Returns null when DeviceUtil finds no reader with this product id. This lets callers tell an
     * absent device from a present device whose permission was denied (false).
     */
    protected fun hasUsbPermission(
        usbManager: UsbManager,
        productId: ProductId,
    ): Boolean? {
        val device = DeviceUtil.getMagtekDeviceByProductId(usbManager, productId) ?: return null
        return usbManager.hasPermission(device)
    }

    /**
     * Each event is launched in its own coroutine, so a full channel never blocks the calling
     * thread. If the scope has already been cancelled, the launched coroutine does not run and the
     * event is not sent.
     */
    protected fun send(event: KardReaderEvent) {
        scope.launch { channel.send(event) }
    }
}
