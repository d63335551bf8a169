/*
 * Drives a DynaWave contactless card reader through the MagTek wrapper supplied by MagtekReader,
 * turning its callbacks into IPluginListener events. A listener installed at construction routes
 * connection changes, transaction status and ARQC data to private handlers. Those handlers report
 * read start, success and errors to the plugin. Transactions are started and cancelled on demand,
 * and status queries combine connection, battery and DUKPT counter readings. Updates run firmware,
 * EMV tags, CA keys and key reinjection in a fixed order, and try to leave the bootloader if any
 * step fails.
 */
package com.zalnotec.instore.kardreader.magtek.dynawave

import android.content.Context
import android.util.Log
import com.zalnotec.instore.R
import com.zalnotec.instore.kardreader.common.IPluginListener
import com.zalnotec.instore.kardreader.magtek.common.MTSCRAWrapper
import com.zalnotec.instore.kardreader.magtek.common.firmware.UpdateManager
import com.zalnotec.instore.kardreader.magtek.common.firmware.UpdateOutcome
import com.zalnotec.instore.kardreader.magtek.common.reader.MagtekReader
import com.zalnotec.instore.kardreader.magtek.common.rs2.Rs2Client
import com.zalnotec.instore.kardreader.model.common.CardType
import com.zalnotec.instore.kardreader.model.common.TransactionStatusEvent
import com.zalnotec.instore.kardreader.model.common.TransactionStatusProgress
import com.zalnotec.instore.kardreader.model.dynawave.DynaWaveStatus
import com.zalnotec.instore.kardreader.model.message.CardReaderDevice
import com.zalnotec.instore.kardreader.model.message.TransactionStatusEventMessage
import com.zalnotec.instore.util.result.Result
import com.zalnotec.instore.util.result.SimpleError
import com.magtek.mobile.android.mtlib.MTConnectionState
import com.magtek.mobile.android.mtlib.MTDeviceConstants
import java.io.FileNotFoundException
import java.io.IOException
import kotlinx.coroutines.runBlocking

class DynaWaveReader(
  private val context: Context,
  private val pluginListener: IPluginListener,
  rs2: Rs2Client,
  mtscra: MTSCRAWrapper? = null,
  updateManagerFactory: UpdateManager.Factory = UpdateManager
) : MagtekReader(
  context,
  pluginListener,
  TAG,
  rs2,
  CardReaderDevice.DYNAWAVE,
  mtscra,
  updateManagerFactory
) {

  /**
   * Null until the first state callback, so a Connected state reported first after construction
   * does not send the date/time command.
   */
  private var previousConnectionState: MTConnectionState? = null
  /**
   * Resolved once at construction from a string resource and used as an asset path when loading
   * firmware.
   */
  val firmwarePath: String = context.getString(R.string.dynawave_firmware_path)

  init {
    // Replaces the wrapper's listener, so these callbacks see every event the wrapper reports for
    // this reader.
    magTek.listener = object : MTSCRAWrapper.CardReaderDeviceListener {
      override fun onDataReceived() {
      }

      override fun onUserSelectionRequest(bytes: ByteArray) {
        // Each selection request is passed straight to the wrapper's cancel routine, tagged with
        // this reader's log tag.
        magTek.onUserSelectionCancel(bytes, TAG)
      }

      override fun onConnectionStateChange(state: MTConnectionState) {
        handleConnectionStateChange(state)
      }

      override fun onTransactionResult() {
      }

      override fun onTransactionStatus(message: TransactionStatusEventMessage) {
        handleTransactionStatus(message)
      }

      override fun onArqcReceived(bytes: ByteArray) {
        Log.i(TAG, "Received ARQC data (${bytes.size} bytes)")
        onARQCReceived(bytes)
      }

      override fun onDeviceExtendedResponse(data: String) {
        Log.d(TAG, data)
      }

      override fun onError(e: Exception) {
        pluginListener.onError(e)
      }
    }
  }

  override suspend fun doUpdateFirmware(): Result<UpdateOutcome, SimpleError> {
    return try {
      Log.d(TAG, "doUpdateFirmware")
      // `use` closes the asset stream once updateFirmware returns or throws.
      context.assets.open(firmwarePath).use {
        updateManager.updateFirmware(it)
      }
    } catch (exception: IOException) {
      // Only IOException is turned into an error, including FileNotFoundException for a missing
      // asset; other exceptions propagate.
      Result.Error(exception.toString())
    }
  }

  override suspend fun doUpdateEmvTags(): Result<UpdateOutcome, SimpleError> {
    TODO("Not yet implemented")
  }

  override suspend fun doUpdateCapk(): Result<UpdateOutcome, SimpleError> {
    TODO("Not yet implemented")
  }

  @Throws(FileNotFoundException::class)
  override suspend fun applyUpdates(): Result<UpdateOutcome, SimpleError> {
    Log.w(TAG, "DynaWaveReader.applyUpdates() is not officially supported.")
    val updateResult = updateFirmware()

    // An Ok result other than SUCCESS, such as NOTHING_TO_DO, is returned at once with no EMV,
    // CAPK or key step. An Error is not returned here; it flows through the chain below.
    if (updateResult is Result.Ok && updateResult.value != UpdateOutcome.SUCCESS) {
      if (updateResult.value == UpdateOutcome.REBOOT_AND_RETRY) {
        Log.d(TAG, "Rebooting to apply permissions change")
      } else if (updateResult.value == UpdateOutcome.NOTHING_TO_DO) {
        Log.d(TAG, "Already at the target version!  No update needed.")
      }
      return updateResult
    }

    // Each step runs only if the previous one succeeded; the first error is passed through.
    val emvTagsResult = when (updateResult) {
      is Result.Ok -> updateEmvTags()
      is Result.Error -> updateResult
    }
    val capkResult = when (emvTagsResult) {
      is Result.Ok -> {
        Log.d(TAG, "Reconfigured EMV Tags")
        updateCapk()
      }
      is Result.Error -> emvTagsResult
    }
    val result = when (capkResult) {
      is Result.Ok -> {
        Log.d(TAG, "Reinjected CA public keys")
        reinjectKey()
      }
      is Result.Error -> capkResult
    }

    // An error from any of the four steps ends here. The result of tryExitBootloader is returned
    // in its place, so the original error is only logged.
    if (result is Result.Error) {
      Log.e(TAG, "Update process failed ${result.error}")
      Log.e(TAG, "Attempting to exit the bootloader")
      return tryExitBootloader()
    }
    Log.d(TAG, "Reinjected Key")
    return result
  }

  fun startTransaction(): Result<Unit, SimpleError> {
    return try {
      // Starts an EMV transaction restricted to the contactless chip card type.
      magTek.startEmvTransaction(CardType.CONTACTLESS_CHIP, 0)
      Result.Ok(Unit)
    } catch (e: Exception) {
      // The exception detail is dropped, and callers always get the same fixed message.
      Result.Error("nfc_error")
    }
  }

  fun cancelTransaction(): Result<Unit, SimpleError> {
    return try {
      magTek.cancelTransaction()
      Result.Ok(Unit)
    } catch (e: Exception) {
      Result.Error("Error while trying to cancel NFC transaction: $e")
    }
  }

  @Throws(InterruptedException::class)
  fun getDynaWaveStatus(): DynaWaveStatus {
    Log.i(TAG, "Getting Reader Status")
    val isConnected = magTek.isDeviceConnected()
    val batteryLevel = magTek.getBatteryLevel()
    // runBlocking holds the calling thread until the suspending counter read finishes.
    val dukptCounter = runBlocking { magTek.getDukptCounter() }
    // The battery reading is narrowed to Int, and the fourth field is always null here.
    return DynaWaveStatus(
      CardReaderDevice.DYNAWAVE,
      isConnected,
      batteryLevel.toInt(),
      null,
      dukptCounter
    )
  }

  private fun handleConnectionStateChange(connectionState: MTConnectionState) {
    Log.i(TAG, "Previous connection state: $previousConnectionState")
    Log.i(TAG, "Current connection state: $connectionState")
    // Only a Connecting-to-Connected transition sends the date/time command. A repeated Connected,
    // or Connected with no prior state, sends nothing.
    if (previousConnectionState == MTConnectionState.Connecting && connectionState == MTConnectionState.Connected) {
      magTek.sendSetDateTimeCommand()
    }
    // Stored after the check so that the next callback compares against this state.
    previousConnectionState = connectionState
  }

  private fun onARQCReceived(data: ByteArray) {
    // The wrapper parses the ARQC bytes. An Ok value goes to nfcReadSuccess, and an error's
    // message goes to nfcReadError.
    when (val result = magTek.handleArqcBytes(data, javaClass.simpleName)) {
      is Result.Ok ->  pluginListener.nfcReadSuccess(result.value)
      is Result.Error -> pluginListener.nfcReadError(result.msg)
    }
  }

  private fun handleTransactionStatus(transactionStatusEventMessage: TransactionStatusEventMessage) {
    val transactionStatusEvent: TransactionStatusEvent? =
      transactionStatusEventMessage.transactionStatusEvent
    val transactionStatusProgress: TransactionStatusProgress? =
      transactionStatusEventMessage.transactionStatusProgress

    Log.i(TAG, "Transaction Status: $transactionStatusEventMessage")

    // Every status message is forwarded before any read-error or read-start callback below.
    pluginListener.transactionStatus(transactionStatusEventMessage)

    when (transactionStatusEvent) {
      TransactionStatusEvent.CARD_ERROR -> pluginListener.nfcReadError("card error")
      // A terminated transaction counts as a read error only when its progress is
      // TRANSACTION_ERROR.
      TransactionStatusEvent.TRANSACTION_TERMINATED -> if (transactionStatusProgress == TransactionStatusProgress.TRANSACTION_ERROR) {
        pluginListener.nfcReadError("transaction error")
      }
      // A message with no event but POWERING_UP_CARD progress marks the start of a card read.
      null -> if (transactionStatusProgress == TransactionStatusProgress.POWERING_UP_CARD) {
        pluginListener.nfcStartReadSuccess()
      }
      else -> { }
    }
  }

  private fun setLed(on: Boolean) {
    if (on) {
      magTek.sendCommandToDevice(MTDeviceConstants.SCRA_DEVICE_COMMAND_STRING_SET_LED_ON)
    } else {
      magTek.sendCommandToDevice(MTDeviceConstants.SCRA_DEVICE_COMMAND_STRING_SET_LED_OFF)
    }
  }

  companion object {
    private const val TAG = "DynaWaveReader"
  }
}
