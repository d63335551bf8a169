/*
 * Receipt printer strategy that does nothing: each print request ignores its arguments and reports
 * success.
 */
package com.zalnotec.instore.receiptprinter

import com.zalnotec.instore.receiptprinter.model.PrintBatchReportingArgs
import com.zalnotec.instore.receiptprinter.model.PrintCardPaymentArgs
import com.zalnotec.instore.receiptprinter.model.PrintCashPaymentArgs
import com.zalnotec.instore.receiptprinter.model.PrintRefundArgs
import com.zalnotec.instore.util.result.Result
import com.zalnotec.instore.util.result.SimpleError

/**
 * Callers can use it wherever a ReceiptPrinterStrategy is needed without a real printer, since
 * every method returns Result.Ok() and never returns an error.
 */
class NullReceiptPrinter : ReceiptPrinterStrategy {
    override suspend fun printCashPayment(args: PrintCashPaymentArgs): Result<Unit, SimpleError> = Result.Ok()
    override suspend fun printCardPayment(args: PrintCardPaymentArgs): Result<Unit, SimpleError> = Result.Ok()
    override suspend fun printBatchReporting(args: PrintBatchReportingArgs): Result<Unit, SimpleError> = Result.Ok()
    override suspend fun printRefund(args: PrintRefundArgs): Result<Unit, SimpleError> = Result.Ok()
}
