/*
 * Turns each incoming action into one receipt print. The JSON payload is decoded into the matching
 * argument type and passed to the injected strategy on the IO dispatcher. The outcome is reported
 * back on the main dispatcher, tagged with the caller's callbackUid. The strategy is resolved
 * lazily through Koin, so the instance must come from create(), which loads receiptPrinterModule
 * first.
 */
package com.zalnotec.instore.receiptprinter

import android.util.Log
import com.zalnotec.instore.Plugin
import com.zalnotec.instore.receiptprinter.model.PrintBatchReportingArgs
import com.zalnotec.instore.receiptprinter.model.PrintCardPaymentArgs
import com.zalnotec.instore.receiptprinter.model.PrintCashPaymentArgs
import com.zalnotec.instore.receiptprinter.model.PrintRefundArgs
import com.zalnotec.instore.util.result.Result
import com.zalnotec.instore.util.result.SimpleError
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import org.koin.core.component.inject
import org.koin.core.context.loadKoinModules

class ReceiptPrinter: Plugin<Action>(Config) {

    /**
     * Resolved on first access, which happens inside the IO coroutine when the first action
     * arrives rather than at construction.
     */
    internal val strategy by inject<ReceiptPrinterStrategy>()

    override val actionSerializer: KSerializer<Action> get() {
        return Action.serializer()
    }

    override fun handleAction(action: Action, data: String?, callbackUid: String?) {
        scope.launch(dispatchers.io) {
            try {
                val result: Result<Unit, SimpleError> = when(action) {
                    // A null payload makes data!! throw a NullPointerException, and malformed JSON
                    // makes decoding throw. Both land in the catch below and are reported as a
                    // failure for this action.
                    Action.PRINT_CARD_SALE -> strategy.printCardPayment(json.decodeFromString(PrintCardPaymentArgs.serializer(), data!!))
                    Action.PRINT_CASH_SALE -> strategy.printCashPayment(json.decodeFromString(PrintCashPaymentArgs.serializer(), data!!))
                    Action.PRINT_REFUND -> strategy.printRefund(json.decodeFromString(PrintRefundArgs.serializer(), data!!))
                    Action.PRINT_BATCH_REPORTING -> {
                        strategy.printBatchReporting(json.decodeFromString(PrintBatchReportingArgs.serializer(), data!!))
                    }
                }

                // The success and failure callbacks are always sent from the main dispatcher,
                // never from the IO thread that did the printing.
                withContext(dispatchers.main) {
                    if (result is Result.Ok)
                        sendSuccess(action, callbackUid = callbackUid)
                    else if (result is Result.Error)
                        sendFailure(action, result.msg, callbackUid)
                }
            } catch(e: Exception) {
                // Catches decode errors and anything the strategy throws, so a print request
                // always produces a callback.
                e.printStackTrace()
                Log.e(Config.TAG, e.message, e)

                // Exceptions such as a failed null check carry no message
                withContext(dispatchers.main) { sendFailure(action, e.message ?: e.toString(), callbackUid) }
            }
        }
    }

    companion object {
        /**
         * Loads the Koin module before construction so the lazy strategy lookup can find a
         * binding.
         */
        fun create(): ReceiptPrinter {
            loadKoinModules(receiptPrinterModule)
            return ReceiptPrinter()
        }
    }
}
