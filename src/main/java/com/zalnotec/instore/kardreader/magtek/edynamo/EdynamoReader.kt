/*
 * Adapts an eDynamo card reader to the plugin layer on top of MagtekReader. Events from the
 * MTSCRAWrapper listener become calls on IPluginListener for swipes, chip reads, transaction
 * status and timeouts. Along the way it tracks whether a card sits in the chip slot, and
 * getEdynamoStatus reports that flag with connection, battery and DUKPT counter. Firmware, EMV tag
 * and CA public key updates take their names and asset paths from string resources and hand them
 * to the UpdateManager. applyUpdates chains firmware, EMV tags, CA keys and key reinjection,
 * stopping at the first failure and then trying to leave the bootloader.
 */
package com.zalnotec.instore.kardreader.magtek.edynamo

import android.content.Context
import android.util.Log
import com.zalnotec.instore.R
import com.zalnotec.instore.kardreader.common.IPluginListener
import com.zalnotec.instore.kardreader.magtek.common.MTSCRAWrapper
import com.zalnotec.instore.kardreader.magtek.common.firmware.UpdateManager
import com.zalnotec.instore.kardreader.magtek.common.firmware.UpdateOutcome
import com.zalnotec.instore.kardreader.magtek.common.reader.MagtekReader
import com.zalnotec.instore.kardreader.magtek.common.rs2.Rs2Client
import com.zalnotec.instore.kardreader.model.common.CardSwipeResponse
import com.zalnotec.instore.kardreader.model.common.CardType
import com.zalnotec.instore.kardreader.model.common.TransactionStatusEvent
import com.zalnotec.instore.kardreader.model.common.TransactionStatusProgress
import com.zalnotec.instore.kardreader.model.edynamo.EDynamoStatus
import com.zalnotec.instore.kardreader.model.message.CardReaderDevice
import com.zalnotec.instore.kardreader.model.message.TransactionStatusEventMessage
import com.zalnotec.instore.util.result.Result
import com.zalnotec.instore.util.result.SimpleError
import com.magtek.mobile.android.mtlib.MTConnectionState
import java.io.FileNotFoundException
import java.io.IOException
import kotlinx.coroutines.runBlocking

/**
 * Passes TAG and CardReaderDevice.EDYNAMO to MagtekReader along with the wrapper and update
 * manager factory, which default to null and the UpdateManager companion.
 */
class EdynamoReader(
    private val context: Context,
    private val pluginListener: IPluginListener,
    rs2: Rs2Client,
    mtscra: MTSCRAWrapper? = null,
    updateManagerFactory: UpdateManager.Factory = UpdateManager,
) : MagtekReader(
    context,
    pluginListener,
    TAG,
    rs2,
    CardReaderDevice.EDYNAMO,
    mtscra,
    updateManagerFactory
) {

    /**
     * These four values are read once at construction, so getString throws
     * Resources.NotFoundException then if the context lacks any of the resources.
     */
    val firmwareName: String = context.getString(R.string.edynamo_firmware_name)
    val firmwareVersion: String = context.getString(R.string.edynamo_firmware_version)
    val emvPath: String = context.getString(R.string.edynamo_emv_configuration_path)
    val capkPath: String = context.getString(R.string.edynamo_ca_public_keys_path)

    /**
     * Kept only so each connection change can log the state it replaced; nothing else reads it.
     */
    private var previousConnectionState: MTConnectionState? = null
    /**
     * Written only by transaction status events, and read by getEdynamoStatus only while the
     * reader counts as connected.
     */
    private var cardInserted: Boolean = false

    init {
        // The listener is set in init, after the base constructor has run, so events are routed
        // here only once construction reaches this point.
        magTek.listener = object : MTSCRAWrapper.CardReaderDeviceListener {
            override fun onDataReceived() = handleCardSwipeReceived(magTek.getCardSwipeResponse())
            override fun onUserSelectionRequest(data: ByteArray) {
                // Application selection on the reader is cancelled
                magTek.onUserSelectionCancel(data, TAG)
            }
            override fun onTransactionResult() = Unit // Not used
            override fun onConnectionStateChange(connectionState: MTConnectionState) =
                handleConnectionStateChange(connectionState)
            override fun onTransactionStatus(message: TransactionStatusEventMessage) = handleTransactionStatus(message)
            override fun onArqcReceived(data: ByteArray) {
                // Only the ARQC's size is logged, not its bytes, before it is parsed.
                Log.i(TAG, "Received ARQC data (${data.size} bytes)")
                // The label makes this call the reader's private method; an unqualified
                // onArqcReceived here would resolve to this listener method and recurse.
                this@EdynamoReader.onARQCReceived(data)
            }
            // Errors raised by the reader are dropped here and never reach the plugin listener.
            override fun onError(e: Exception) = Unit
            override fun onDeviceExtendedResponse(data: String) {
                Log.d(TAG, data)
            }
        }
    }

    @Throws(FileNotFoundException::class)
    override suspend fun doUpdateFirmware(): Result<UpdateOutcome, SimpleError> {
        Log.d(TAG, "doUpdateFirmware")
        // Unlike the EMV and CAPK steps, nothing is caught here, so an exception from the update
        // manager propagates to the caller.
        return updateManager.updateFirmware(firmwareName, firmwareVersion)
    }

    override suspend fun doUpdateEmvTags(): Result<UpdateOutcome, SimpleError> {
        return try {
            Log.d(TAG, "doUpdateEmvTags")
            // use closes the asset stream even when updateEmvTags throws. An IOException from
            // opening or updating becomes an error holding the exception's toString text, while
            // other exceptions propagate.
            context.assets.open(emvPath).use { input -> updateManager.updateEmvTags(input) }
        } catch (e: IOException) {
            Result.Error(e.toString())
        }
    }

    override suspend fun doUpdateCapk(): Result<UpdateOutcome, SimpleError> {
        return try {
            Log.d(TAG, "doUpdateCapk")
            context.assets.open(capkPath).use { input -> updateManager.updateCapk(input) }
        } catch (e: IOException) {
            Result.Error(e.toString())
        }
    }

    private fun handleCardSwipeReceived(swipeResponse: CardSwipeResponse.Magtek) {
        Log.i(TAG, "Swipe detected")

        // isBlank treats both an empty and a whitespace-only magneprint as missing, so such a
        // swipe is reported as "incomplete_swipe" instead of a success.
        if (swipeResponse.magneprint.isBlank()) {
            Log.w(TAG, "magnePrint data was missing, considering swipe as incomplete")
            pluginListener.swipeError("incomplete_swipe")
        } else
            pluginListener.swipeSuccess(swipeResponse)
    }

    @Throws(MTSCRAWrapper.StartTransactionException::class)
    private fun startContactChipTransaction() {
        Log.i(TAG, "Starting EMV transaction")
        // Accepts either a swiped stripe or an inserted chip card, with EMV_TIMEOUT as the limit.
        magTek.startEmvTransaction(CardType.MAGNETIC_STRIPE_AND_CONTACT_CHIP, EMV_TIMEOUT)
    }

    private fun handleConnectionStateChange(state: MTConnectionState) {
        Log.i(TAG, "Previous connection state: $previousConnectionState")
        Log.i(TAG, "Current connection state: $state")

        previousConnectionState = state
    }

    private fun onARQCReceived(data: ByteArray) {
        // A parsed ARQC goes to dipReadSuccess with its item, and a parse failure goes to
        // dipReadError with its message.
        when (val dataResult = magTek.handleArqcBytes(data, TAG)) {
            is Result.Ok -> pluginListener.dipReadSuccess(dataResult.item)
            is Result.Error -> pluginListener.dipReadError(dataResult.msg)
        }
    }

    private fun handleTransactionStatus(transactionStatusEventMessage: TransactionStatusEventMessage) {
        val transactionStatusEvent = transactionStatusEventMessage.transactionStatusEvent
        val transactionStatusProgress = transactionStatusEventMessage.transactionStatusProgress

        Log.i(TAG, "Transaction Status: $transactionStatusEventMessage")
        // Every status message is forwarded before any event-specific handling, including events
        // that fall to the else branch.
        pluginListener.transactionStatus(transactionStatusEventMessage)

        when (transactionStatusEvent) {
            TransactionStatusEvent.TRANSACTION_PROGRESS_CHANGE -> {
                // Only the SELECTING_APPLICATION step counts as the start of a successful dip;
                // other progress changes are only forwarded.
                if (transactionStatusProgress == TransactionStatusProgress.SELECTING_APPLICATION)
                    pluginListener.dipStartReadSuccess()
            }

            TransactionStatusEvent.WAITING_FOR_USER_RESPONSE -> {
                // The reader is waiting for a card again, so no card is in the slot
                if (transactionStatusProgress == TransactionStatusProgress.WAITING_FOR_USER_TO_INSERT_CARD) {
                    cardInserted = false
                }
            }

            TransactionStatusEvent.CARD_INSERTED -> {
                Log.i(TAG, "Card inserted into emv slot")
                cardInserted = true
            }

            // Clears the slot flag before notifying, so a status query made from dipRemove already
            // sees no card.
            TransactionStatusEvent.CARD_REMOVED -> {
                cardInserted = false
                pluginListener.dipRemove()
            }

            TransactionStatusEvent.TRANSACTION_TERMINATED -> {
                // A termination reports "card_error" only with TRANSACTION_ERROR progress; any
                // other termination passes without a callback.
                if (transactionStatusProgress == TransactionStatusProgress.TRANSACTION_ERROR)
                    pluginListener.dipStartReadError("card_error")
            }

            TransactionStatusEvent.CARD_ERROR -> {
                Log.i(TAG, "EMV transaction failed")
                pluginListener.dipStartReadError("card_error")
            }

            TransactionStatusEvent.TIMEOUT -> {
                pluginListener.dipTimeout()
            }

            else -> Unit
        }
    }

    /**
     * Any exception, including StartTransactionException, becomes an error with an empty message,
     * so the caller learns only that the start failed.
     */
    fun startChipTransaction(): Result<Unit, SimpleError> {
        return try {
            startContactChipTransaction()
            Result.Ok(Unit)
        } catch (e: Exception) {
            Result.Error("")
        }
    }

    /**
     * Any exception from cancelTransaction becomes an error with an empty message.
     */
    fun stopChipTransaction(): Result<Unit, SimpleError> {
        return try {
            magTek.cancelTransaction()
            Result.Ok(Unit)
        } catch (e: Exception) {
            Result.Error("")
        }
    }

    @Throws(InterruptedException::class)
    fun getEdynamoStatus(): EDynamoStatus {
        Log.i(TAG, "Getting Reader Status")

        // A reader in bootloader mode counts as disconnected even when the device link is up.
        val isConnected: Boolean = magTek.isDeviceConnected && !magTek.bootloaderMode
        // While disconnected, the inserted flag is reported as null rather than the last value
        // seen.
        val isCardInserted: Boolean? = if (isConnected) cardInserted else null

        // runBlocking holds the calling thread until the suspending counter read returns.
        val dukptCounter = runBlocking {
            magTek.getDukptCounter()
        }

        // The battery level is converted with toInt, and the fifth field is always null here.
        return EDynamoStatus(
            CardReaderDevice.EDYNAMO,
            isConnected,
            isCardInserted,
            magTek.batteryLevel.toInt(),
            null,
            dukptCounter
        )
    }

    @Throws(FileNotFoundException::class)
    override suspend fun applyUpdates(): Result<UpdateOutcome, SimpleError> {
        // Only a firmware outcome of SUCCESS goes on to later steps. REBOOT_AND_RETRY and
        // NOTHING_TO_DO are logged and returned as they are, so, for example, a reader already on
        // the target version gets no EMV tag, CAPK or key update in this call.
        return when (val firmwareOutcome = updateFirmware()) {
            is Result.Ok -> if (firmwareOutcome.value != UpdateOutcome.SUCCESS) {
                when (firmwareOutcome.value) {
                    UpdateOutcome.REBOOT_AND_RETRY ->
                        Log.d(TAG, "Rebooting to apply permissions change")
                    UpdateOutcome.NOTHING_TO_DO ->
                        Log.d(TAG, "Already at the target version!  No update needed.")
                    else -> Unit
                }

                firmwareOutcome
            } else {
                // Each step runs only after the previous one returned Ok, and on full success the
                // key reinjection outcome becomes the result.
                when (val result = updateEmvTags()) {
                    is Result.Ok -> {
                        Log.d(TAG, "Reconfigured EMV Tags")

                        when (val capkOutcome = updateCapk()) {
                            is Result.Ok -> {
                                Log.d(TAG, "Reinjected CA public keys")

                                when (val keyOutcome = reinjectKey()) {
                                    is Result.Ok -> {
                                        Log.d(TAG, "Reinjected Key")
                                        keyOutcome
                                    }
                                    is Result.Error -> {
                                        Log.e(TAG, "Update process failed ${keyOutcome.error}")
                                        Log.e(TAG, "Attempting to exit the bootloader")
                                        // On any failure the returned value is whatever
                                        // tryExitBootloader gives; the step's own error is only
                                        // logged.
                                        tryExitBootloader()
                                    }
                                }
                            }
                            is Result.Error -> {
                                Log.e(TAG, "Update process failed ${capkOutcome.error}")
                                Log.e(TAG, "Attempting to exit the bootloader")
                                tryExitBootloader()
                            }
                        }
                    }
                    is Result.Error -> {
                        Log.e(TAG, "Update process failed ${result.error}")
                        Log.e(TAG, "Attempting to exit the bootloader")
                        tryExitBootloader()
                    }
                }
            }
            is Result.Error -> {
                Log.e(TAG, "Update process failed ${firmwareOutcome.error}")
                Log.e(TAG, "Attempting to exit the bootloader")
                tryExitBootloader()
            }
        }
    }

    companion object {
        private const val TAG = "EdynamoReader"
        /**
         * Public, so callers outside the class can read the timeout passed to startEmvTransaction.
         */
        const val EMV_TIMEOUT = 60
    }

    /**
     * The message carries the raw result code, so a result of 5 gives "Starting an EMV transaction
     * failed with result 5".
     */
    class EMVTransactionException(result: Int) : Exception("Starting an EMV transaction failed with result $result")
}
