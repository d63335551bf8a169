/*
 * Holds one batch report's counts and money totals, each as a String, plus two Boolean flags,
 * showTips and showCashDiscounting.
 */
package com.zalnotec.instore.receiptprinter.model

import kotlinx.serialization.Serializable

/**
 * The kotlinx.serialization plugin uses these property names as the encoded keys, so renaming a
 * property changes the serialized form.
 */
@Serializable
data class BatchReportingInfo(
    val transactionCount: String,
    val cardSales: String,
    val refund: String,
    val refundCount: String,
    val cardServiceFee: String,
    val cashSales: String,
    val cashSalesCount: String,
    val cashServiceFee: String,
    val cashDiscount: String,
    val cardTotal: String,
    val cashTotal: String,
    val grandTotal: String,
    val tipCount: String,
    val tip: String,
    val showTips: Boolean,
    val showCashDiscounting: Boolean,
)
