/*
 * Strategy with no reader behind it: every lifecycle call does nothing, initialize reports
 * failure, status is all nulls, and startTransaction reports both entry modes as available without
 * touching any hardware.
 */
package com.zalnotec.instore.kardreader.strategy

import android.content.Context
import android.hardware.usb.UsbManager

import com.zalnotec.instore.kardreader.model.KardReaderStatus
import com.zalnotec.instore.kardreader.model.response.StartTransactionResponse

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.SendChannel

class DefaultStrategy(
    pluginScope: CoroutineScope,
    channel: SendChannel<KardReaderEvent>,
) : AbsKardReaderStrategy(channel, pluginScope) {

    /**
     * Always false, so callers learn that nothing was initialized.
     */
    override suspend fun initialize(context: Context): Boolean = false

    override fun shutdown(context: Context) {
        // no-op
    }

    override fun reset() {
        // no-op
    }

    override suspend fun getStatus(usbManager: UsbManager): KardReaderStatus =
        KardReaderStatus(null, null, null)

    /**
     * Fixed answer that enables both dip and NFC.
     */
    override suspend fun startTransaction(): StartTransactionResponse =
        StartTransactionResponse(dip = true, nfc = true)

    override suspend fun cancelTransaction() {
        // no-op
    }
}
