/*
 * Bridges the reader's NFC UART traffic to a listener. Start, cancel and date-time calls go
 * straight to extension functions on MTSCRAWrapper. Incoming extended-response bytes are checked
 * for the UART data notification header and fed to a SLIP stream decoder. Each decoded response is
 * logged under the given tag and routed by its subtype to the matching listener method.
 */
package com.zalnotec.instore.kardreader.magtek.mdynamo.nfc

import android.util.Log
import com.zalnotec.instore.kardreader.magtek.common.MTSCRAWrapper
import com.zalnotec.instore.kardreader.model.message.TransactionStatusEventMessage

class NfcUartInterface(
        private val tag: String,
        private val listener: NfcUartListener
) {

    /**
     * Keeps half-received frames and fragments between calls, so one instance must receive the
     * device's responses in arrival order.
     */
    private val slipPacketStreamDecoder = SlipPacketStreamDecoder()

    interface NfcUartListener {
        fun onUartARQCReceived(data: ByteArray)
        fun onUartUserSelectionRequest(data: ByteArray)
        fun onUartTransactionStatus(transactionStatus: TransactionStatusEventMessage)
        fun onUartTransactionResult(data: ByteArray)
    }

    @Throws(MTSCRAWrapper.StartTransactionException::class)
    fun startTransaction(magTek: MTSCRAWrapper) {
        magTek.startNfcUartTransaction()
    }

    fun cancelTransaction(magTek: MTSCRAWrapper) {
        magTek.cancelNfcUartTransaction()
    }

    fun sendDateTimeCommand(magTek: MTSCRAWrapper) {
        magTek.sendDateTimeUart()
    }

    fun processDeviceExtendedResponse(dataBytes: ByteArray?) {
        dataBytes ?: return
        if (!dataBytes.isUartDataNotification()) return
        // Skips the five header bytes in front of the SLIP stream. For example, a 12-byte response
        // yields 7 UART bytes, and a response of five bytes or fewer is ignored.
        val offset = 5
        val newLen = dataBytes.size - offset
        if (newLen <= 0) return
        val uartDataBytes = ByteArray(newLen)
        System.arraycopy(dataBytes, offset, uartDataBytes, 0, newLen)
        val emvDatas = slipPacketStreamDecoder.decodeSLIPBytes(uartDataBytes)
        for (response in emvDatas) {
            processEMVData(response)
        }
    }

    private fun processEMVData(data: NfcUartResponse) {
        Log.i(tag, "UART Callback (mimicking MTSCRA library callback) : ${data.callbackId} ${data.callbackName}")
        Log.i(tag, "UART data (${data.bytes.size} bytes)")
        // The sealed class makes this mapping exhaustive, so adding a subtype requires a branch
        // here.
        when (data) {
            is NfcUartResponse.ArqcReceived -> listener.onUartARQCReceived(data.bytes)
            is NfcUartResponse.SelectionRequest -> listener.onUartUserSelectionRequest(data.bytes)
            is NfcUartResponse.TransactionStatus -> listener.onUartTransactionStatus(data.transactionStatus)
            is NfcUartResponse.TransactionResult -> listener.onUartTransactionResult(data.bytes)
        }
    }

    companion object {
        private val TAG = NfcUartInterface::class.java.simpleName
    }
}
