/*
 * Groups the header, card info, amount info and a CardFooter into one kotlinx-serializable value.
 */
package com.zalnotec.instore.receiptprinter.model

import kotlinx.serialization.Serializable

@Serializable
data class PrintCardPaymentArgs(
    val header: Header,
    val cardInfo: CardInfo,
    val paymentAmountInfo: PaymentAmountInfo,
    val footer: CardFooter
)
