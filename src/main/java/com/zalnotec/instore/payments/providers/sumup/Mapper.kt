/*
 * Converts between the app's payment model and the SumUp reader SDK. toSumupPayment builds the SDK
 * checkout request from a Payment, and toPaymentResult reads the SDK's result Intent back into a
 * PaymentResult. Amounts are integer minor units in the app model and two-decimal values on the
 * SDK side, converted by toMoneyDouble and toMoneyInt.
 */
package com.zalnotec.instore.payments.providers.sumup

import android.content.Intent
import com.zalnotec.instore.payments.model.CardInfo
import com.zalnotec.instore.payments.model.Payment
import com.zalnotec.instore.payments.model.PaymentResult
import com.sumup.merchant.reader.api.SumUpAPI
import com.sumup.merchant.reader.api.SumUpPayment
import com.sumup.merchant.reader.models.TransactionInfo
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Currency must be non-null and match a SumUp currency constant name; otherwise the !! or valueOf
 * throws.
 */
internal fun toSumupPayment(checkoutData: Payment): SumUpPayment =
    SumUpPayment.builder()
        .total(toMoneyDouble(checkoutData.amount))
        .currency(SumUpPayment.Currency.valueOf(checkoutData.currency!!))
        .foreignTransactionId(checkoutData.foreignTransactionId)
        .apply {
            // Optional fields are set only when present, so null or blank values leave the
            // builder's defaults.
            checkoutData.tipAmount?.let { tip(toMoneyDouble(it)) }
            // Tipping on the reader needs both the flag and the SDK reporting it available.
            if (checkoutData.tipOnCardReader == true && SumUpAPI.isTipOnCardReaderAvailable()) {
                tipOnCardReader()
            }
            if (!checkoutData.title.isNullOrBlank()) {
                title(checkoutData.title)
            }
            if (!checkoutData.receiptPhoneNumber.isNullOrBlank()) {
                receiptSMS(checkoutData.receiptPhoneNumber)
            }
            if (!checkoutData.receiptEmailAddress.isNullOrBlank()) {
                receiptEmail(checkoutData.receiptEmailAddress)
            }
            if (checkoutData.skipSuccessScreen == true) {
                skipSuccessScreen()
            }
            if (checkoutData.skipFailedScreen == true) {
                skipFailedScreen()
            }
        }
        .build()

/**
 * Divides minor units by 100 at scale 2, e.g. 1234 becomes 12.34.
 */
fun toMoneyDouble(value: Int): BigDecimal =
    BigDecimal(value).divide(BigDecimal(100), 2, RoundingMode.HALF_EVEN)

/**
 * Rounds to two decimals before scaling, e.g. 12.34 becomes 1234.
 */
fun toMoneyInt(value: Double): Int =
    BigDecimal(value).setScale(2, RoundingMode.HALF_EVEN).multiply(BigDecimal(100)).toInt()

internal fun toPaymentResult(result: Intent): PaymentResult {

    // Extras, the foreign transaction id and all three amounts must be present, or a
    // NullPointerException is thrown.
    val extras = result.extras!!
    // The same transaction code fills both authCode and transactionId.
    val clientTransactionId = extras.getString("smp-tx-code")
    val info = extras.getParcelable<TransactionInfo>("tx-info")

    return PaymentResult(
        authCode = clientTransactionId.toString(),
        foreignTransactionId = info?.foreignTransactionId!!,
        transactionId = clientTransactionId.toString(),
        cardInfo = CardInfo(
            last4Digits = info.card?.last4Digits,
            type = info.card?.type
        ),
        approvedAmount = toMoneyInt(info.amount!!),
        approvedTaxAmount = toMoneyInt(info.vatAmount!!),
        approvedTipAmount = toMoneyInt(info.tipAmount!!)
    )
}
