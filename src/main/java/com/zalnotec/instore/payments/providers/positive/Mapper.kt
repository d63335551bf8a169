/*
 * Converts a library transaction result into the app's own models: a payment result keeps the
 * reference codes, card data and amount, while a refund result keeps only the response and
 * authorisation codes.
 */
package com.zalnotec.instore.payments.providers.positive

import com.brivaro.libpositive.wrappers.PositiveTransResult
import com.zalnotec.instore.payments.model.CardInfo
import com.zalnotec.instore.payments.model.PaymentResult
import com.zalnotec.instore.payments.model.RefundResult

fun toPaymentResult(result: PositiveTransResult): PaymentResult = PaymentResult(
    result.authorisationCode,
    result.retrievalReferenceNumber,
    result.paymentId,
    result.stan,
    CardInfo(result.cardPan, result.cardType),
    result.amountTrans.toInt(),
)

fun toRefundResult(result: PositiveTransResult): RefundResult = RefundResult(result.responseCode, result.authorisationCode)
