/*
 * Connects a MagTek reader's contact chip, contactless and swipe paths to IPluginListener
 * callbacks. The init block registers a listener on magTek and builds an NFC UART interface and a
 * swipe SPI interface, each with its own listener. Transaction status messages from the chip and
 * UART paths share one handler, which picks dip or NFC callbacks from the message's
 * cardReaderDevice. ARQC bytes from either path go through onARQCReceived, tagged MDYNAMO for chip
 * or DYNAWAVE for UART. The callbacks update cardInserted and previousConnectionState, and the
 * status and transaction methods read them.
 */
package com.zalnotec.instore.kardreader.magtek.mdynamo

import android.content.Context
import android.util.Log

import com.zalnotec.instore.kardreader.common.IPluginListener
import com.zalnotec.instore.kardreader.common.util.parsing.TLVParser
import com.zalnotec.instore.kardreader.magtek.common.MTSCRAWrapper
import com.zalnotec.instore.kardreader.magtek.common.firmware.UpdateManager
import com.zalnotec.instore.kardreader.magtek.common.firmware.UpdateOutcome
import com.zalnotec.instore.kardreader.magtek.common.reader.MagtekReader
import com.zalnotec.instore.kardreader.magtek.common.rs2.Rs2Client
import com.zalnotec.instore.kardreader.magtek.mdynamo.nfc.NfcUartInterface
import com.zalnotec.instore.kardreader.magtek.mdynamo.swipe.SwipeSpiInterface
import com.zalnotec.instore.kardreader.model.common.CardSwipeResponse
import com.zalnotec.instore.kardreader.model.common.CardType
import com.zalnotec.instore.kardreader.model.common.TransactionStatusEvent
import com.zalnotec.instore.kardreader.model.common.TransactionStatusProgress
import com.zalnotec.instore.kardreader.model.edynamo.EDynamoStatus
import com.zalnotec.instore.kardreader.model.message.CardReaderDevice
import com.zalnotec.instore.kardreader.model.message.TransactionStatusEventMessage
import com.zalnotec.instore.kardreader.model.response.StartTransactionResponse
import com.zalnotec.instore.util.result.Result
import com.zalnotec.instore.util.result.SimpleError
import com.magtek.mobile.android.mtlib.MTConnectionState

import kotlinx.coroutines.runBlocking

class MDynamoReader(
    context: Context,
    private val pluginListener: IPluginListener,
    rs2: Rs2Client,
    mtscra: MTSCRAWrapper? = null,
    updateManagerFactory: UpdateManager.Factory = UpdateManager,
) : MagtekReader(context, pluginListener,
    TAG, rs2, CardReaderDevice.MDYNAMO, mtscra, updateManagerFactory) {

    /**
     * Set on CARD_INSERTED, and cleared on CARD_REMOVED or when the reader waits for the user to
     * insert a card; getMdynamoStatus reports it only while connected.
     */
    private var cardInserted = false
    /**
     * Kept across callbacks so that handleConnectionStateChange can spot the
     * Connecting-to-Connected step apart from any other arrival at Connected.
     */
    private var previousConnectionState: MTConnectionState? = null

    val nfcUartInterface: NfcUartInterface
    val swipeSpiInterface: SwipeSpiInterface

    init {
        // ARQC bytes arriving here come from the chip path, so they are tagged MDYNAMO and end in
        // the dip success or dip error callbacks.
        magTek.listener = object : MTSCRAWrapper.CardReaderDeviceListener {
            override fun onConnectionStateChange(state: MTConnectionState) {
                handleConnectionStateChange(state)
            }

            override fun onTransactionStatus(message: TransactionStatusEventMessage) {
                handleTransactionStatus(message)
            }

            override fun onArqcReceived(bytes: ByteArray) {
                Log.i(TAG, "Received ARQC data (${bytes.size} bytes)")
                onARQCReceived(bytes, CardReaderDevice.MDYNAMO)
            }

            override fun onDataReceived() {
                // Nothing to do
            }

            override fun onTransactionResult() {
                // Nothing to do
            }

            override fun onDeviceExtendedResponse(data: String) {
                Log.d(TAG, "Received device extended response (${data.length} hex characters)")
                // The hex text is turned into bytes once, and the same bytes are passed first to
                // the NFC UART interface and then to the swipe SPI interface.
                val bytes = TLVParser.getByteArrayFromHexString(data)
                nfcUartInterface.processDeviceExtendedResponse(bytes)
                swipeSpiInterface.processDeviceExtendedResponse(magTek, bytes)
            }

            override fun onError(e: Exception) {
                // NoOp
            }

            override fun onUserSelectionRequest(bytes: ByteArray) {
                // A request for the user to choose an application is cancelled through magTek
                // instead of being passed to the plugin listener.
                magTek.onUserSelectionCancel(bytes, TAG)
            }
        }

        // UART status messages use the same handler as chip messages; ARQC bytes here are tagged
        // DYNAWAVE, so their results go to the NFC success or NFC error callbacks.
        nfcUartInterface = NfcUartInterface(TAG, object : NfcUartInterface.NfcUartListener {

            override fun onUartTransactionStatus(transactionStatus: TransactionStatusEventMessage) {
                handleTransactionStatus(transactionStatus)
            }

            override fun onUartTransactionResult(data: ByteArray) {
                // No action needed
            }

            override fun onUartUserSelectionRequest(data: ByteArray) {
                magTek.onUserSelectionCancel(data, TAG)
            }

            override fun onUartARQCReceived(data: ByteArray) {
                Log.i(TAG, "Received ARQC data (${data.size} bytes)")
                onARQCReceived(data, CardReaderDevice.DYNAWAVE)
            }
        })

        // Decoded swipe data goes through the magnePrint check in handleCardSwipeReceived before
        // the plugin listener sees it.
        swipeSpiInterface = SwipeSpiInterface(magTek, object : SwipeSpiInterface.SwipeSpiListener {
            override fun onCardDataReceived(data: CardSwipeResponse.Magtek) {
                handleCardSwipeReceived(data)
            }
            override fun onDebugInfo(data: String) {
                Log.d(TAG, "${CardReaderDevice.INTELLIHEAD}: $data")
            }
        })
    }

    override suspend fun doUpdateFirmware(): Result<UpdateOutcome, SimpleError> = TODO("Not yet implemented")

    override suspend fun doUpdateEmvTags(): Result<UpdateOutcome, SimpleError> = TODO("Not yet implemented")

    override suspend fun doUpdateCapk(): Result<UpdateOutcome, SimpleError> = TODO("Not yet implemented")

    override suspend fun applyUpdates(): Result<UpdateOutcome, SimpleError> = TODO("Not yet implemented")

    private fun handleConnectionStateChange(newState: MTConnectionState) {
        Log.i(TAG, "Previous connection state: $previousConnectionState")
        Log.i(TAG, "Current connection state: $newState")

        // Once the reader has finished connecting, set its date and time
        if (previousConnectionState == MTConnectionState.Connecting && newState == MTConnectionState.Connected) {
            magTek.sendSetDateTimeCommand()
            nfcUartInterface.sendDateTimeCommand(magTek)
        }

        // Updated after the check, so the next call compares against this state.
        previousConnectionState = newState
    }

    private fun onARQCReceived(arqcData: ByteArray, cardReaderDevice: CardReaderDevice) {
        // An Ok result passes its item to the read-success callback and an Error passes its msg to
        // the read-error callback; a device other than MDYNAMO or DYNAWAVE gets neither.
        when (val onArqcReceived = magTek.handleArqcBytes(arqcData, TAG)) {
            is Result.Ok -> when (cardReaderDevice) {
                CardReaderDevice.MDYNAMO -> pluginListener.dipReadSuccess(onArqcReceived.item)
                CardReaderDevice.DYNAWAVE -> pluginListener.nfcReadSuccess(onArqcReceived.item)
                else -> {}
            }
            is Result.Error -> when (cardReaderDevice) {
                CardReaderDevice.MDYNAMO -> pluginListener.dipReadError(onArqcReceived.msg)
                CardReaderDevice.DYNAWAVE -> pluginListener.nfcReadError(onArqcReceived.msg)
                else -> {}
            }
        }
    }

    private fun handleTransactionStatus(transactionStatusEventMessage: TransactionStatusEventMessage) {
        val transactionStatusEvent = transactionStatusEventMessage.transactionStatusEvent
        val transactionStatusProgress = transactionStatusEventMessage.transactionStatusProgress
        Log.i(TAG, "Transaction Status: $transactionStatusEventMessage")
        // Every message goes to the listener unchanged before any event-specific callback below.
        pluginListener.transactionStatus(transactionStatusEventMessage)
        when (transactionStatusEvent) {

            TransactionStatusEvent.TRANSACTION_PROGRESS_CHANGE -> {
                // A progress change counts as the start of a read only at SELECTING_APPLICATION;
                // the device on the message picks the dip or NFC callback.
                if (transactionStatusProgress == TransactionStatusProgress.SELECTING_APPLICATION) {
                    when (transactionStatusEventMessage.cardReaderDevice) {
                        CardReaderDevice.MDYNAMO -> pluginListener.dipStartReadSuccess()
                        CardReaderDevice.DYNAWAVE -> pluginListener.nfcStartReadSuccess()
                        else -> {}
                    }
                }
            }

            TransactionStatusEvent.CARD_INSERTED -> {
                Log.i(TAG, "Card inserted into emv slot")
                cardInserted = true
            }
            TransactionStatusEvent.CARD_ERROR -> {
                Log.i(TAG, "EMV transaction failed")
                when (transactionStatusEventMessage.cardReaderDevice) {
                    CardReaderDevice.MDYNAMO -> pluginListener.dipStartReadError("card_error")
                    CardReaderDevice.DYNAWAVE -> pluginListener.nfcStartReadError("card_error")
                    else -> {}
                }
            }
            null -> {
                // A message with no event but POWERING_UP_CARD progress is reported as an NFC read
                // start, whatever device the message names.
                if (transactionStatusProgress == TransactionStatusProgress.POWERING_UP_CARD) {
                    pluginListener.nfcStartReadSuccess()
                }
            }

            TransactionStatusEvent.TRANSACTION_TERMINATED -> {
                // A termination with any other progress value only reaches the listener through
                // the transactionStatus call above.
                if (transactionStatusProgress == TransactionStatusProgress.TRANSACTION_ERROR) {
                    when (transactionStatusEventMessage.cardReaderDevice) {
                        CardReaderDevice.MDYNAMO -> pluginListener.dipStartReadError("card_error")
                        CardReaderDevice.DYNAWAVE -> pluginListener.nfcStartReadError("card_error")
                        else -> {}
                    }
                }
            }

            TransactionStatusEvent.CARD_REMOVED -> {
                cardInserted = false
                pluginListener.dipRemove()
            }

            // Only a chip timeout gets its own callback; other devices' timeouts reach the
            // listener only through transactionStatus.
            TransactionStatusEvent.TIMEOUT -> when (transactionStatusEventMessage.cardReaderDevice) {
                CardReaderDevice.MDYNAMO -> pluginListener.dipTimeout()
                else -> {}
            }

            TransactionStatusEvent.WAITING_FOR_USER_RESPONSE -> if (transactionStatusProgress ==
                TransactionStatusProgress.WAITING_FOR_USER_TO_INSERT_CARD
            ) {
                cardInserted = false
            }

            else -> {}
        }
    }

    private fun handleCardSwipeReceived(swipeResponse: CardSwipeResponse.Magtek) {
        Log.i(TAG, "Swipe detected")
        // isBlank treats both an empty magnePrint and one made only of whitespace as an incomplete
        // swipe.
        if (swipeResponse.magneprint.isBlank()) {
            Log.w(TAG, "magnePrint data was missing, considering swipe as incomplete")
            pluginListener.swipeError("incomplete_swipe")
        } else {
            pluginListener.swipeSuccess(swipeResponse)
        }
    }

    /**
     * Tries the chip start and the NFC start separately, so an exception from the first does not
     * stop the second. Each flag becomes true only when its call returns: a chip start that throws
     * followed by an NFC start that succeeds gives StartTransactionResponse(false, true).
     */
    fun startTransaction(): StartTransactionResponse {

        var dipSuccess = false
        var nfcSuccess = false

        try {
            startContactChipTransaction()
            dipSuccess = true
        } catch (e: Exception) {}

        try {
            nfcUartInterface.startTransaction(magTek)
            nfcSuccess = true
        } catch (e: Exception) {}

        return StartTransactionResponse(dipSuccess, nfcSuccess)
    }

    private fun startContactChipTransaction() {
        Log.i(TAG, "Starting EMV transaction")
        // EMV_TIMEOUT is passed straight to the wrapper together with the CONTACT_CHIP card type.
        magTek.startEmvTransaction(CardType.CONTACT_CHIP, EMV_TIMEOUT)
    }

    /**
     * Cancels the chip transaction first and then the UART one; if the first cancel throws, the
     * UART cancel is skipped and an Error is returned.
     */
    fun stopChipTransaction(): Result<Unit, SimpleError> {
        return try {
            magTek.cancelTransaction()
            nfcUartInterface.cancelTransaction(magTek)
            Result.Ok(Unit)
        } catch (e: Exception) {
            Result.Error("")
        }
    }

    fun getMdynamoStatus(): EDynamoStatus {
        Log.i(TAG, "Getting Reader Status")
        // Read once, so the connected flag and the cardInserted filter below agree within one
        // status result.
        val isConnected = magTek.isDeviceConnected()
        return EDynamoStatus(
            CardReaderDevice.MDYNAMO,
            isConnected,
            cardInserted.takeIf { isConnected },
            magTek.getBatteryLevel().toInt(),
            null,
            runBlocking { magTek.getDukptCounter() }
        )
    }

    companion object {
        private const val TAG = "MdynamoReader"
        /**
         * Public so that other code can read the timeout given to the contact chip EMV start.
         */
        const val EMV_TIMEOUT = 60
    }
}
