package com.zalnotec.instore.receiptprinter.pax

import com.zalnotec.instore.receiptprinter.model.BatchReportingInfo
import com.zalnotec.instore.receiptprinter.model.CardFooter
import com.zalnotec.instore.receiptprinter.model.CardInfo
import com.zalnotec.instore.receiptprinter.model.Footer
import com.zalnotec.instore.receiptprinter.model.Header
import com.zalnotec.instore.receiptprinter.model.PaymentAmountInfo
import com.zalnotec.instore.receiptprinter.model.RefundAmountInfo
import com.zalnotec.instore.receiptprinter.pax.android.ViewOperation

/**
 * Builds the view operations for one receipt section per method. PaxReceiptPrinter concatenates
 * the returned lists, header first, and applies them to the layout inflated for the receipt type,
 * so each list targets view ids of that layout.
 */
interface ReceiptViewOperationsFactory {

    /**
     * Creates a list of [ViewOperation] based on [header]
     */
    fun createHeaderOperations(header: Header): List<ViewOperation>

    /**
     * Creates a list of [ViewOperation] based on [cardInfo]
     */
    fun createCardInfoOperations(cardInfo: CardInfo): List<ViewOperation>

    /**
     * Creates a list of [ViewOperation] based on [paymentAmountInfo]
     */
    fun createPaymentAmountOperations(paymentAmountInfo: PaymentAmountInfo): List<ViewOperation>

    /**
     * Creates a list of [ViewOperation] based on [refundAmountInfo]
     */
    fun createRefundAmountOperations(refundAmountInfo: RefundAmountInfo): List<ViewOperation>

    /**
     * Creates a list of [ViewOperation] based on [batchReportingInfo]
     */
    fun createBatchReportingOperations(batchReportingInfo: BatchReportingInfo): List<ViewOperation>

    /**
     * Creates a list of [ViewOperation] based on [footer]
     */
    fun createFooterOperations(footer: Footer): List<ViewOperation>

    /**
     * Creates a list of [ViewOperation] based on [footer]
     */
    fun createCardFooterOperations(footer: CardFooter): List<ViewOperation>
}
