/*
 * Wraps each decoded EMV notification payload in a subtype that carries a fixed callback id and
 * name for logging. The status subtype also parses its bytes into a TransactionStatusEventMessage
 * for the DYNAWAVE device when it is constructed.
 */
package com.zalnotec.instore.kardreader.magtek.mdynamo.nfc

import com.zalnotec.instore.kardreader.model.message.CardReaderDevice
import com.zalnotec.instore.kardreader.model.message.TransactionStatusEventMessage

sealed class NfcUartResponse(val bytes: ByteArray, val callbackId: Int, val callbackName: String) {
    class TransactionStatus(bytes: ByteArray) : NfcUartResponse(bytes, 200, "OnTransactionStatus") {
        val transactionStatus = TransactionStatusEventMessage(CardReaderDevice.DYNAWAVE, bytes)
    }
    class SelectionRequest(bytes: ByteArray) : NfcUartResponse(bytes, 202, "OnUserSelectionRequest")
    class ArqcReceived(bytes: ByteArray) : NfcUartResponse(bytes, 203, "")
    class TransactionResult(bytes: ByteArray) : NfcUartResponse(bytes, 204, "OnTransactionResult")
}
