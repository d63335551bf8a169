/*
 * Runs one card read at a time on a POSLink device and reports each result or failure to a plugin
 * listener. Start and cancel requests go through an actor, which cancels and joins the running
 * transaction job before it handles the next request. A read first calls inputAccount and then
 * branches on the entry mode. Chip reads go on to authorize, completeEmv and waiting for card
 * removal, while swipe and contactless reads finish from the input data alone. Failures go to a
 * listener callback chosen by entry mode, with a JSON error payload built from the exception and
 * any EMV tags that were read.
 */
package com.zalnotec.instore.kardreader.pax.poslink

import android.content.Context
import android.util.Log
import com.zalnotec.instore.kardreader.common.IPluginListener
import com.zalnotec.instore.kardreader.common.WORLDPAY_TAG_ORDER
import com.zalnotec.instore.kardreader.common.util.parsing.EMVMap
import com.zalnotec.instore.kardreader.model.common.ArqcResponse
import com.zalnotec.instore.kardreader.model.common.CardSwipeResponse
import com.zalnotec.instore.kardreader.model.message.CardReaderDevice
import com.zalnotec.instore.kardreader.model.message.TransactionStatusEventMessage
import com.zalnotec.instore.kardreader.model.response.StartTransactionResponse
import com.zalnotec.instore.util.coroutines.IDispatchers
import com.zalnotec.instore.util.io.pos.EmvTag
import com.zalnotec.instore.util.io.pos.pax.POSLink
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.actor
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class POSLinkReader(
  context: Context,
  private val pluginListener: IPluginListener,
  private val scope: CoroutineScope,
  private val dispatchers: IDispatchers<CoroutineDispatcher>,
  private val keySlot: POSLink.KeySlot,
) {
  private val posLink = POSLink.getInstance(context, dispatchers)
  private val json = Json

  /**
   * Assigned only inside the actor. It stays null until the first START, and after a CANCEL it
   * still refers to the job that was just cancelled.
   */
  var runningTransaction: Job? = null
    private set

  private enum class Action {
    START,
    CANCEL,
  }

  // Each new action cancels the running transaction before acting
  private val poslinkActor = scope.actor<Action> {
    // Messages are handled one after another in the order they arrive, so a START never launches
    // while an earlier transaction is still unwinding.
    for (message in channel) {
      runningTransaction?.cancelAndJoin()
      runningTransaction = when (message) {
        Action.START -> launch {
          runTransaction()
        }
        // Skips the assignment, so runningTransaction is not cleared and no new job is launched.
        Action.CANCEL -> continue
      }
    }
  }

  /**
   * Returns at once with a fixed response. The send runs in its own coroutine, so the result does
   * not show whether a read actually began.
   */
  fun startTransaction(): StartTransactionResponse {
    Log.d(TAG, "startTransaction")
    scope.launch {
      poslinkActor.send(Action.START)
    }
    return StartTransactionResponse(true, true)
  }

  fun cancelTransaction() {
    Log.d(TAG, "cancelTransaction")
    scope.launch {
      poslinkActor.send(Action.CANCEL)
    }
  }

  private suspend fun runTransaction() {
    // A null result means the failure has already been reported to the listener, so the entry-mode
    // dispatch below does nothing.
    val inputAccountData = try {
      posLink.inputAccount(
        WORLDPAY_TAG_ORDER,
        keySlot,
        {
          pluginListener.transactionStatus(
            TransactionStatusEventMessage(CardReaderDevice.A920, null, null)
          )
        },
        onRequireDip = pluginListener::requireDip,
        onFallbackToSwipe = pluginListener::dipFallbackToSwipe,
      )
    } catch (e: POSLink.BaseException) {
      // Uses the partial data carried by the exception to pick a callback. For example, a CHIP
      // read failing with code "100001" calls dipTimeout and drops the message, and a missing or
      // unknown entry mode falls back to dipReadError.
      val sendError: (String) -> Unit = when (e.inputAccountData?.entryMode) {
        POSLink.EntryMode.SWIPE, POSLink.EntryMode.CHIP_FALLBACK_SWIPE -> pluginListener::swipeError
        POSLink.EntryMode.CHIP -> if (e.code == "100001") {
          { _ -> pluginListener.dipTimeout() }
        } else {
          pluginListener::dipReadError
        }
        POSLink.EntryMode.CONTACTLESS -> pluginListener::nfcReadError
        else -> { message -> pluginListener.dipReadError(message) }
      }
      sendError(formatInputAccountError(e, "Failed to read card"))
      null
    }

    // Data with no entry mode ends the transaction without any listener callback.
    inputAccountData?.entryMode?.let { entryMode ->
      when (entryMode) {
        POSLink.EntryMode.CHIP -> finishChipInserted(inputAccountData)
        POSLink.EntryMode.SWIPE, POSLink.EntryMode.CHIP_FALLBACK_SWIPE -> finishSwipe(inputAccountData)
        POSLink.EntryMode.CONTACTLESS -> finishContactless(inputAccountData)
        else -> Log.w(TAG, "Unsupported entry mode ${inputAccountData.entryMode}")
      }
    }
  }

  /**
   * The listener hears dipStartReadSuccess before authorize and completeEmv run. The reported
   * ArqcResponse carries the EMV data returned by authorize, not the emvData from inputAccount.
   */
  private suspend fun finishChipInserted(inputAccountData: POSLink.InputAccountData) {
    try {
      pluginListener.dipStartReadSuccess()
      val authEmvData = posLink.authorize(WORLDPAY_TAG_ORDER, keySlot)
      posLink.completeEmv()
      pluginListener.dipReadSuccess(
        json.encodeToString(
          ArqcResponse.serializer(),
          ArqcResponse.Pax(
            inputAccountData.name,
            inputAccountData.iin,
            inputAccountData.last4,
            inputAccountData.ksn,
            inputAccountData.expDate,
            inputAccountData.serviceCode,
            inputAccountData.encryptedSensitiveData,
            authEmvData,
          )
        )
      )
    } catch (e: POSLink.BaseException) {
      if (e.code == "100001") {
        pluginListener.dipTimeout()
      } else {
        pluginListener.dipReadError(formatError(e, inputAccountData, "Failed to finalize card read"))
      }
    }

    // Wait for the card to be removed whatever the outcome of the read
    try {
      posLink.removeCard()
      pluginListener.dipRemove()
    } catch (e: POSLink.BaseException) {
      // A removal failure is only logged, so dipRemove is not sent in that case.
      Log.w(TAG, "Received exception waiting for card removal:", e)
    }
  }

  /**
   * Reports the EMV data from inputAccount directly, with no authorize or completeEmv step.
   */
  private fun finishContactless(inputAccountData: POSLink.InputAccountData) {
    pluginListener.nfcReadSuccess(
      json.encodeToString(
        ArqcResponse.serializer(),
        ArqcResponse.Pax(
          inputAccountData.name,
          inputAccountData.iin,
          inputAccountData.last4,
          inputAccountData.ksn,
          inputAccountData.expDate,
          inputAccountData.serviceCode,
          inputAccountData.encryptedSensitiveData,
          inputAccountData.emvData,
        )
      )
    )
  }

  /**
   * Sends encryptedTrack2 in place of EMV data and passes the response object rather than a JSON
   * string.
   */
  private fun finishSwipe(inputAccountData: POSLink.InputAccountData) {
    pluginListener.swipeSuccess(
      CardSwipeResponse.Pax(
        inputAccountData.name,
        inputAccountData.iin,
        inputAccountData.last4,
        inputAccountData.ksn,
        inputAccountData.expDate,
        inputAccountData.serviceCode,
        inputAccountData.encryptedTrack2,
      )
    )
  }

  private fun formatInputAccountError(e: POSLink.BaseException, defaultMessage: String): String {
    return formatError(e, e.inputAccountData, defaultMessage)
  }

  /**
   * Builds a flat JSON object of strings in which absent values become JSON nulls. The message
   * falls back to defaultMessage when the exception has none.
   */
  private fun formatError(
    e: POSLink.BaseException,
    inputAccountData: POSLink.InputAccountData?,
    defaultMessage: String,
  ): String {
    val emvTags = EMVMap(inputAccountData?.emvData ?: "")
    return json.encodeToString(
      JsonObject(
        mapOf(
          "code" to e.code,
          "message" to (e.message ?: defaultMessage),
          "stage" to e.stage,
          "application_label" to emvTags[EmvTag.APPLICATION_LABEL.tag]?.text,
          "apn" to emvTags[EmvTag.APPLICATION_PREFERRED_NAME.tag]?.text,
          "iin" to inputAccountData?.iin,
          "entry_mode" to inputAccountData?.entryMode?.name,
          "service_code" to inputAccountData?.serviceCode,
        ).mapValues { JsonPrimitive(it.value) }
      )
    )
  }

  companion object {
    /**
     * Log tag used for every log call in this class.
     */
    const val TAG = "POSLinkReader"
  }
}
