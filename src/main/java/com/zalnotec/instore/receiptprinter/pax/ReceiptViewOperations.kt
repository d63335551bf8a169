/*
 * Maps receipt model objects to lists of ViewOperation, each naming a view id in a receipt layout
 * and the value to show there. The class holds no state, so each call only reads the given model
 * and returns a new list. PaxReceiptPrinter concatenates these lists for one receipt and applies
 * them to an inflated layout. Some operations also pass the id of a parent_ view as a third
 * argument. Some pass an isGone flag computed from the model, which marks optional rows or whole
 * sections.
 */
package com.zalnotec.instore.receiptprinter.pax

import com.zalnotec.instore.R
import com.zalnotec.instore.receiptprinter.model.BatchReportingInfo
import com.zalnotec.instore.receiptprinter.model.CardFooter
import com.zalnotec.instore.receiptprinter.model.CardInfo
import com.zalnotec.instore.receiptprinter.model.Footer
import com.zalnotec.instore.receiptprinter.model.Header
import com.zalnotec.instore.receiptprinter.model.PaymentAmountInfo
import com.zalnotec.instore.receiptprinter.model.RefundAmountInfo
import com.zalnotec.instore.receiptprinter.pax.android.ViewOperation

class ReceiptViewOperations : ReceiptViewOperationsFactory {

    override fun createHeaderOperations(header: Header): List<ViewOperation> {
        // run exposes the model's properties without a prefix while the list is built, and the
        // other builders below use the same pattern.
        return header.run {
            // Builds nine operations. The second address line is marked gone when it is null or
            // empty. City, state and postal code share one view, so "Austin", "TX" and "78701"
            // give "Austin, TX 78701". If any of those three were null, the string template would
            // insert the text null.
            listOf(
                ViewOperation(R.id.tv_business_name, businessName),
                ViewOperation(R.id.tv_address_line_1, addressLine1),
                ViewOperation(
                    R.id.tv_address_line_2,
                    addressLine2,
                    isGone = addressLine2.isNullOrEmpty()
                ),
                ViewOperation(R.id.tv_city_state_post, "$city, $state $postalCode"),
                ViewOperation(R.id.tv_business_phone_number, phoneNumber),
                ViewOperation(R.id.tv_country, country),
                ViewOperation(R.id.tv_txn_date, transactionDate),
                ViewOperation(R.id.tv_txn_time, transactionTime),
                ViewOperation(R.id.tv_terminal_number, terminalNumber)
            )
        }
    }

    override fun createCardInfoOperations(cardInfo: CardInfo): List<ViewOperation> {
        return cardInfo.run {
            // Each card field is paired with the id of its own parent_ view, unlike the header
            // fields, which pass none.
            listOf(
                ViewOperation(R.id.tv_vertical, vertical, R.id.parent_vertical),
                ViewOperation(
                    R.id.tv_merchant_number,
                    merchantNumber,
                    R.id.parent_merchant_number
                ),
                ViewOperation(R.id.tv_card_type, cardType, R.id.parent_card_type),
                ViewOperation(R.id.tv_last_4, last4, R.id.parent_last_4),
                ViewOperation(R.id.tv_card_expiration, expiration, R.id.parent_card_expiration),
                ViewOperation(
                    R.id.tv_tds,
                    transactionDataSource,
                    R.id.parent_tds
                )
            )
        }
    }

    override fun createPaymentAmountOperations(paymentAmountInfo: PaymentAmountInfo): List<ViewOperation> {
        return paymentAmountInfo.run {
            // Subtotal and total are set without a parent id, while the adjustment, cash discount
            // and tip amounts each name a parent_ view.
            listOf(
                ViewOperation(R.id.tv_sub_total, subTotal),
                ViewOperation(
                    R.id.tv_cd_adjustment_amount,
                    cdAdjustmentAmount,
                    R.id.parent_cd_adjustment_amount
                ),
                ViewOperation(
                    R.id.tv_cash_discount_amount,
                    cashDiscountAmount,
                    R.id.parent_cash_discount_amount
                ),
                ViewOperation(R.id.tv_tip_amount, tipAmount, R.id.parent_tip_amount),
                ViewOperation(R.id.tv_total, total)
            )
        }
    }

    override fun createRefundAmountOperations(refundAmountInfo: RefundAmountInfo): List<ViewOperation> {
        return refundAmountInfo.run {
            // Refund receipts show one amount, the model's total, in tv_refund_amount.
            listOf(
                ViewOperation(R.id.tv_refund_amount, total)
            )
        }
    }

    override fun createBatchReportingOperations(batchReportingInfo: BatchReportingInfo): List<ViewOperation> {
        return batchReportingInfo.run {
            // Count labels are built here, not in the layout, so a refundCount of 3 shows as
            // "REFUNDS (3)". The last four operations pass null as text and only set isGone.
            // showTips controls the tips section alone. showCashDiscounting switches the cash
            // discount, cash service fee and card service fee sections together.
            listOf(
                ViewOperation(R.id.tv_transaction_count, transactionCount),
                ViewOperation(R.id.tv_card_sales, cardSales),
                ViewOperation(R.id.tv_refund, refund),
                ViewOperation(R.id.tv_card_total, cardTotal),
                ViewOperation(R.id.tv_card_service_fee, cardServiceFee),
                ViewOperation(R.id.tv_cash_service_fee, cashServiceFee),
                ViewOperation(R.id.tv_cash_discount, cashDiscount),
                ViewOperation(R.id.tv_cash_sales, cashSales),
                ViewOperation(R.id.tv_cash_total, cashTotal),
                ViewOperation(R.id.tv_grand_total, grandTotal),
                ViewOperation(R.id.tv_refund_count, "REFUNDS ($refundCount)"),
                ViewOperation(R.id.tv_cash_sales_count, "CASH SALES ($cashSalesCount)"),
                ViewOperation(R.id.tv_tip_count, "TIPS ($tipCount)"),
                ViewOperation(R.id.tv_tip, tip),
                ViewOperation(
                    R.id.tv_tips_section,
                    null,
                    isGone = !showTips
                ),
                ViewOperation(
                    R.id.tv_cd_section,
                    null,
                    isGone = !showCashDiscounting
                ),
                ViewOperation(
                    R.id.tv_cash_service_fee_section,
                    null,
                    isGone = !showCashDiscounting
                ),
                ViewOperation(
                    R.id.tv_card_service_fee_section,
                    null,
                    isGone = !showCashDiscounting
                )
            )
        }
    }

    override fun createFooterOperations(footer: Footer): List<ViewOperation> {
        // The plain footer sets only the copy type view.
        return listOf(ViewOperation(R.id.tv_copy_type, footer.copyType))
    }

    override fun createCardFooterOperations(footer: CardFooter): List<ViewOperation> {
        return footer.run {
            // Ends with the same copy type operation as the plain footer, so card receipts still
            // get it. The four card fields before it each name a parent_ view.
            listOf(
                ViewOperation(R.id.tv_aid, applicationId, R.id.parent_aid),
                ViewOperation(R.id.tv_auth_code, authorizationCode, R.id.parent_auth_code),
                ViewOperation(
                    R.id.tv_appn,
                    applicationPreferredName,
                    R.id.parent_appn
                ),
                ViewOperation(
                    R.id.tv_payfac,
                    paymentFacilitator,
                    R.id.parent_payfac
                ),
                ViewOperation(R.id.tv_copy_type, copyType)
            )
        }
    }
}
