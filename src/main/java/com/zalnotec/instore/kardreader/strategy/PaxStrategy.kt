/*
 * Adapts a POSLink reader to the kard reader strategy contract. The overriding listener delegates
 * every callback to the base class listener. In test mode it also logs three card read results
 * after forwarding them. The reader is built with this listener, so its read events reach the base
 * listener. Starting and cancelling a transaction go to the reader, while initialization,
 * shutdown, reset and status are fixed stubs.
 */
package com.zalnotec.instore.kardreader.strategy

import android.content.Context
import android.hardware.usb.UsbManager
import android.util.Log
import com.zalnotec.instore.kardreader.common.IPluginListener
import com.zalnotec.instore.kardreader.model.KardReaderStatus
import com.zalnotec.instore.kardreader.model.common.CardSwipeResponse
import com.zalnotec.instore.kardreader.model.response.StartTransactionResponse
import com.zalnotec.instore.kardreader.pax.poslink.POSLinkReader
import com.zalnotec.instore.util.coroutines.IDispatchers
import com.zalnotec.instore.util.io.pos.pax.POSLink
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.SendChannel

class PaxStrategy(
    context: Context,
    pluginScope: CoroutineScope,
    dispatchers: IDispatchers<out CoroutineDispatcher>,
    channel: SendChannel<in KardReaderEvent>,
    test: Boolean = false
) : AbsKardReaderStrategy(channel, pluginScope) {

    /**
     * This must stay declared before reader: initializers run in declaration order, so moving it
     * below would hand the reader an uninitialized listener.
     */
    override val pluginListener: IPluginListener = object: IPluginListener by super.pluginListener {
        override fun dipReadSuccess(arqcString: String) {
            // The qualified super reaches the base class listener, not this override, so
            // forwarding does not recurse; forwarding happens before the optional log.
            super@PaxStrategy.pluginListener.dipReadSuccess(arqcString)
            if (test) Log.d(TAG, "IMPRESSION (contact emv): $arqcString")
        }

        override fun nfcReadSuccess(arqcString: String) {
            super@PaxStrategy.pluginListener.nfcReadSuccess(arqcString)
            if (test) Log.d(TAG, "IMPRESSION (nfc): $arqcString")
        }

        override fun swipeSuccess(cardSwipe: CardSwipeResponse) {
            super@PaxStrategy.pluginListener.swipeSuccess(cardSwipe)
            if (test) Log.d(TAG, "IMPRESSION (magstripe): $cardSwipe")
        }
    }

    /**
     * The test flag picks the key slot: true selects TEST, the default false selects PROD.
     */
    private val reader: POSLinkReader = POSLinkReader(
        context,
        pluginListener,
        pluginScope,
        dispatchers,
        keySlot = if (test) POSLink.KeySlot.TEST else POSLink.KeySlot.PROD
    )

    /**
     * Reports false without touching the reader, which is built eagerly at construction.
     */
    override suspend fun initialize(context: Context): Boolean = false

    override fun shutdown(context: Context) {
    }

    override fun reset() {
    }

    /**
     * All three status fields are null, so callers get no device or permission details.
     */
    override suspend fun getStatus(usbManager: UsbManager): KardReaderStatus = KardReaderStatus(null, null, null)

    override suspend fun startTransaction(): StartTransactionResponse = reader.startTransaction()

    override suspend fun cancelTransaction() {
        reader.cancelTransaction()
    }

    companion object {
        const val TAG = "PaxStrategy"
    }
}
