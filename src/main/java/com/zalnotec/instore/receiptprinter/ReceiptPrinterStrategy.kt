/*
 * Defines what a printer backend must provide: one suspending print call for each receipt kind.
 * ReceiptPrinter calls these on the IO dispatcher. Each call returns Ok on success, or an Error
 * whose message is passed straight to the caller's failure callback.
 */
package com.zalnotec.instore.receiptprinter

import com.zalnotec.instore.receiptprinter.model.PrintBatchReportingArgs
import com.zalnotec.instore.receiptprinter.model.PrintCardPaymentArgs
import com.zalnotec.instore.receiptprinter.model.PrintCashPaymentArgs
import com.zalnotec.instore.receiptprinter.model.PrintRefundArgs
import com.zalnotec.instore.util.result.Result
import com.zalnotec.instore.util.result.SimpleError

interface ReceiptPrinterStrategy {
    suspend fun printCardPayment(args: PrintCardPaymentArgs): Result<Unit, SimpleError>

    suspend fun printCashPayment(args: PrintCashPaymentArgs): Result<Unit, SimpleError>

    suspend fun printRefund(args: PrintRefundArgs): Result<Unit, SimpleError>
    
    suspend fun printBatchReporting(args: PrintBatchReportingArgs): Result<Unit, SimpleError>
}
