/*
 * Drives a MagTek mDynamo reader through the strategy contract. An Rs2 client and an MTSCRA
 * wrapper can be injected; otherwise an Rs2 client is built from string resources. The device
 * connection is opened in initialize and, in shutdown, closed before the reader is shut down.
 * Status combines the reader's own status with a USB permission check over the device type's
 * product ids.
 */
package com.zalnotec.instore.kardreader.strategy

import android.content.Context
import android.hardware.usb.UsbManager
import com.zalnotec.instore.R
import com.zalnotec.instore.kardreader.magtek.common.MTSCRAWrapper
import com.zalnotec.instore.kardreader.magtek.common.rs2.Rs2AccountInfo
import com.zalnotec.instore.kardreader.magtek.common.rs2.Rs2Client
import com.zalnotec.instore.kardreader.magtek.mdynamo.MDynamoReader
import com.zalnotec.instore.kardreader.model.KardReaderStatus
import com.zalnotec.instore.kardreader.model.response.StartTransactionResponse
import com.zalnotec.instore.util.coroutines.IDispatchers
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.SendChannel

class Pay20Strategy(
    context: Context,
    pluginScope: CoroutineScope,
    dispatchers: IDispatchers<out CoroutineDispatcher>,
    channel: SendChannel<in KardReaderEvent>,
    rs2: Rs2Client? = null,
    mtscra: MTSCRAWrapper? = null
) : AbsKardReaderStrategy(channel, pluginScope) {

    /**
     * The non-null property shadows the nullable constructor parameter: an injected client wins,
     * else credentials come from three string resources.
     */
    private val rs2: Rs2Client = rs2 ?: Rs2Client(
        Rs2AccountInfo(
            context.getString(R.string.magensa_rs2_username),
            context.getString(R.string.magensa_rs2_password),
            context.getString(R.string.magensa_rs2_customer_code)
        ),
        dispatchers = dispatchers
    )

    /**
     * this.rs2 names the resolved property rather than the nullable parameter; it must be declared
     * after rs2 so that value already exists.
     */
    private val mDynamo: MDynamoReader = MDynamoReader(context,
        pluginListener = pluginListener,
        rs2 = this.rs2,
        mtscra = mtscra
    )

    override suspend fun initialize(context: Context): Boolean {
        return mDynamo.openDeviceConnection()
    }

    override fun shutdown(context: Context) {
        // The connection is closed before the reader's own shutdown runs.
        mDynamo.closeDeviceConnection()
        mDynamo.shutdown(context)
    }

    override fun reset() {
    }

    override suspend fun getStatus(usbManager: UsbManager): KardReaderStatus {
        val mDynamoStatus = mDynamo.getMdynamoStatus()
        // An unknown permission state counts as permitted
        val usbPermitted = mDynamo.deviceType.usbProductIds.all { hasUsbPermission(usbManager, it) ?: true }

        // copy keeps every other field of the reader status and replaces only usbPermission.
        return KardReaderStatus(mDynamoStatus.copy(
            usbPermission = usbPermitted
        ))
    }

    override suspend fun startTransaction(): StartTransactionResponse = mDynamo.startTransaction()

    override suspend fun cancelTransaction() {
        // Cancelling only stops the chip transaction on the reader.
        mDynamo.stopChipTransaction()
    }
}
