/*
 * Sets out what a reader implementation must provide: suspending calls to initialize, start and
 * cancel a transaction and query status, plus non-suspending shutdown and reset.
 */
package com.zalnotec.instore.kardreader.strategy

import android.content.Context
import android.hardware.usb.UsbManager
import com.zalnotec.instore.kardreader.model.KardReaderStatus
import com.zalnotec.instore.kardreader.model.response.StartTransactionResponse

/**
 * Strategy for managing reader hardware lifecycle and transaction flows.
 */
interface KardReaderStrategy {

    suspend fun initialize(context: Context): Boolean

    fun shutdown(context: Context)

    suspend fun startTransaction(): StartTransactionResponse

    suspend fun cancelTransaction()

    suspend fun getStatus(usbManager: UsbManager): KardReaderStatus

    fun reset()
}
