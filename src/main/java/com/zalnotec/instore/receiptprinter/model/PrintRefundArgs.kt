/*
 * Groups the required header, card, refund amount and footer parts into one kotlinx-serializable
 * value.
 */
package com.zalnotec.instore.receiptprinter.model

import kotlinx.serialization.Serializable

@Serializable
data class PrintRefundArgs(
    val header: Header,
    val cardInfo: CardInfo,
    val refundAmountInfo: RefundAmountInfo,
    val footer: Footer
)
