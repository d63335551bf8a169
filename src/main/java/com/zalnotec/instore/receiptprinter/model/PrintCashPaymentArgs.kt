/*
 * Holds the same fields as the card arguments but has no card info and takes a plain Footer.
 */
package com.zalnotec.instore.receiptprinter.model

import kotlinx.serialization.Serializable

@Serializable
data class PrintCashPaymentArgs(
    val header: Header,
    val paymentAmountInfo: PaymentAmountInfo,
    val footer: Footer
)
