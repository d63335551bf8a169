/*
 * Converts between the app's payment and refund models and the PAX PaymentRequest and
 * PaymentResponse. Outgoing requests get fixed tender and transaction types, amounts as decimal
 * strings, a timestamp reference and ForceDuplicate set. Incoming responses are turned into
 * PaymentResult or RefundResult, with empty amount strings read as 0.
 */
package com.zalnotec.instore.payments.providers.broadpos

import com.zalnotec.instore.payments.model.CardInfo
import com.zalnotec.instore.payments.model.Payment
import com.zalnotec.instore.payments.model.PaymentResult
import com.zalnotec.instore.payments.model.Refund
import com.zalnotec.instore.payments.model.RefundResult
import com.pax.poslink.PaymentRequest
import com.pax.poslink.PaymentResponse

import java.util.Locale

fun Payment.toBroadPosPayment(): PaymentRequest {
    val paymentRequest = PaymentRequest()
    paymentRequest.TenderType = 1
    paymentRequest.TransType = 2
    // Amounts are sent as their toString text. Tip and tax are always set, even when they are
    // zero.
    paymentRequest.Amount = this.amount.toString()
    paymentRequest.TipAmt = this.tipAmount.toString()
    paymentRequest.TaxAmt = this.taxAmount.toString()
    // Invoice number: first 15 characters of the transaction id without dashes, in lower case.
    paymentRequest.InvNum = this.foreignTransactionId.replace("-", "").substring(0, 15).toLowerCase(Locale.ROOT)
    paymentRequest.OrigRefNum = null
    // The reference is the current time in milliseconds, so two requests built in the same
    // millisecond get the same value.
    paymentRequest.ECRRefNum = System.currentTimeMillis().toString()
    paymentRequest.TransactionBehavior.ForceDuplicate = "1"

    return paymentRequest
}

fun PaymentResponse.toPaymentResult(): PaymentResult {
    val authCode = this.AuthCode
    val refNum = this.RefNum
    // An empty string becomes 0, "1250" becomes 1250, and any non-numeric text throws
    // NumberFormatException.
    val approvedAmount = if (this.ApprovedAmount.isNotEmpty()) this.ApprovedAmount.toInt() else 0
    val approvedTaxAmount = if (this.ApprovedTaxAmount.isNotEmpty()) this.ApprovedTaxAmount.toInt() else 0
    val approvedTipAmount = if (this.ApprovedTipAmount.isNotEmpty()) this.ApprovedTipAmount.toInt() else 0
    val cardInfo = CardInfo(this.BogusAccountNum, this.CardType)

    return PaymentResult(authCode, refNum, null, null, cardInfo, approvedAmount, approvedTaxAmount, approvedTipAmount)
}

fun Refund.toBroadPosRefund(): PaymentRequest {
    val paymentRequest = PaymentRequest()
    paymentRequest.TenderType = 1
    paymentRequest.TransType = 3
    // If the refund has no amount, Amount is left at the PaymentRequest default.
    this.amount?.let { paymentRequest.Amount = it.toString() }
    paymentRequest.ECRRefNum = System.currentTimeMillis().toString()
    paymentRequest.TransactionBehavior.ForceDuplicate = "1"

    return paymentRequest
}

fun PaymentResponse.toRefundResult(): RefundResult {
    // The raw terminal result code is passed on as text, not checked against any success list.
    return RefundResult(this.ResultCode, this.AuthCode)
}
