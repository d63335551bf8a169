/*
 * Prints receipts on a PAX terminal by rendering receipt data into an image. Each public print
 * method asks the injected factory for lists of ViewOperation, joins them in a fixed order, and
 * passes them with a layout resource to printLayout. That helper inflates the layout, applies the
 * operations, renders a bitmap, stores a copy in internal storage and sends the bitmap to POSLink.
 * A POSLink.PrintError is returned as Result.Error instead of being thrown.
 */
package com.zalnotec.instore.receiptprinter.pax

import android.content.Context
import android.view.LayoutInflater
import com.zalnotec.instore.R
import com.zalnotec.instore.receiptprinter.ReceiptPrinterStrategy
import com.zalnotec.instore.receiptprinter.model.PrintBatchReportingArgs
import com.zalnotec.instore.receiptprinter.model.PrintCardPaymentArgs
import com.zalnotec.instore.receiptprinter.model.PrintCashPaymentArgs
import com.zalnotec.instore.receiptprinter.model.PrintRefundArgs
import com.zalnotec.instore.receiptprinter.pax.android.ViewOperation
import com.zalnotec.instore.receiptprinter.pax.android.createBitmapFromView
import com.zalnotec.instore.receiptprinter.pax.android.runOperations
import com.zalnotec.instore.receiptprinter.pax.android.saveImageToInternalStorage
import com.zalnotec.instore.util.io.pos.pax.POSLink
import com.zalnotec.instore.util.result.Result
import com.zalnotec.instore.util.result.SimpleError
import kotlin.Unit

class PaxReceiptPrinter(
    private val context: Context,
    private val layoutInflater: LayoutInflater,
    private val posLink: POSLink,
    private val viewOperationsFactory: ReceiptViewOperationsFactory = ReceiptViewOperations()
) : ReceiptPrinterStrategy {

    companion object {
        /**
         * Because this name is fixed, the image for every receipt kind is stored under the same
         * name.
         */
        private const val IMG_RECEIPT_NAME = "last_receipt"
    }

    override suspend fun printCardPayment(args: PrintCardPaymentArgs): Result<Unit, SimpleError> {
        // Card payment receipts use the card-specific footer builder, while the cash and refund
        // receipts below use the plain footer.
        val operations =
            viewOperationsFactory.createHeaderOperations(args.header) +
                viewOperationsFactory.createCardInfoOperations(args.cardInfo) +
                viewOperationsFactory.createPaymentAmountOperations(args.paymentAmountInfo) +
                viewOperationsFactory.createCardFooterOperations(args.footer)

        return printLayout(R.layout.receipt_card_payment, operations)
    }

    override suspend fun printCashPayment(args: PrintCashPaymentArgs): Result<Unit, SimpleError> {
        val operations =
            viewOperationsFactory.createHeaderOperations(args.header) +
                viewOperationsFactory.createPaymentAmountOperations(args.paymentAmountInfo) +
                viewOperationsFactory.createFooterOperations(args.footer)
        return printLayout(R.layout.receipt_cash_payment, operations)
    }

    override suspend fun printRefund(args: PrintRefundArgs): Result<Unit, SimpleError> {
        // Refunds reuse the card info section but use the refund amount operations and the plain
        // footer.
        val operations =
            viewOperationsFactory.createHeaderOperations(args.header) +
                viewOperationsFactory.createCardInfoOperations(args.cardInfo) +
                viewOperationsFactory.createRefundAmountOperations(args.refundAmountInfo) +
                viewOperationsFactory.createFooterOperations(args.footer)
        return printLayout(R.layout.receipt_refund, operations)
    }

    override suspend fun printBatchReporting(args: PrintBatchReportingArgs): Result<Unit, SimpleError> {
        // Batch reports get only a header and the batch totals, with no footer operations.
        val operations =
            viewOperationsFactory.createHeaderOperations(args.header) +
                viewOperationsFactory.createBatchReportingOperations(args.info)
        return printLayout(R.layout.receipt_batch_reporting, operations)
    }

    private suspend fun printLayout(
        layoutId: Int,
        operations: List<ViewOperation>
    ): Result<Unit, SimpleError> {
        // The lambda receives the inflated view and applies every operation to it before the
        // bitmap is taken.
        val bitmap = createBitmapFromView(layoutInflater, layoutId) {
            it.runOperations(operations)
        }

        // The image is saved before printing is attempted, so it is written even when the print
        // call then fails.
        saveImageToInternalStorage(context, bitmap, IMG_RECEIPT_NAME)

        // Only POSLink.PrintError is caught, so any other exception from print propagates out of
        // this suspend function.
        return try {
            posLink.print(bitmap)
            Result.Ok()
        } catch (e: POSLink.PrintError) {
            val errorResult = e.processResult
            // Joins the code and the message with a colon, so a result with code 2 and message
            // "busy" gives "2:busy".
            val errorMessage = "${errorResult.code}:${errorResult.message}"
            Result.Error(errorMessage)
        }
    }
}
