/*
 * Turns result intents from the external app into payment, refund and tax-list models, and encodes
 * a tax amount as a code string. toTaxListCode works out the applied tax percentage from the
 * amounts. It then picks the tax-list entry whose percentage label is closest and formats that
 * entry's id together with the tax amount.
 */
package com.zalnotec.instore.payments.providers.jaltatra

import android.content.Intent
import com.zalnotec.instore.payments.model.CardInfo
import com.zalnotec.instore.payments.model.PaymentResult
import com.zalnotec.instore.payments.model.RefundResult
import com.zalnotec.instore.payments.model.providers.jaltatra.TaxResult

internal fun Intent?.toPaymentResult(originalTaxAmount: Int): PaymentResult {
    // A null intent or a missing authorization throws NullPointerException here, and the plain
    // calls below rely on the receiver being non-null after this line.
    val authorization = this?.getStringExtra("authorization")!!
    val tokenEcr = getStringExtra("tokenECR")!!
    val amount = getIntExtra("totalAmount", 0)
    val tokenId = getStringExtra("tokenId")
    val transactionId = getStringExtra("stan")
    val cardInfo = CardInfo(
        last4Digits = getStringExtra("panMasked")
    )
    // The reported discount is subtracted from the tax that was sent, so 150 with a "taxDiscount"
    // of 20 gives 130. A missing extra counts as 0.
    val tax = originalTaxAmount - getIntExtra("taxDiscount", 0)
    val tipAmount = getIntExtra("tipAmount", 0)

    return PaymentResult(
        authCode = authorization,
        foreignTransactionId = tokenEcr,
        invoiceNumber = tokenId,
        transactionId = transactionId,
        cardInfo = cardInfo,
        approvedAmount = amount,
        approvedTaxAmount = tax,
        approvedTipAmount = tipAmount
    )
}

internal fun Intent?.toRefundResult(): RefundResult {
    return RefundResult(
        resultCode = this?.getStringExtra("responseCode") ?: "",
        authCode = this?.getStringExtra("authorization")!!
    )
}

// The result extra holds "id|label" entries separated by "/"
internal fun Intent?.toTaxListResult(): List<TaxResult> {
    // For "1|15%/2|18%/" this gives two entries, because the trailing empty piece is dropped. A
    // piece such as "3|" is also skipped, and a null intent or missing extra gives an empty list.
    return this?.getStringExtra("result")?.split("/")?.mapNotNull {
        if (it.isBlank()) return@mapNotNull null
        it.split("|").let { taxItem ->
            if (taxItem.size != 2 || taxItem[0].isBlank() || taxItem[1].isBlank()) return@mapNotNull null
            TaxResult(id = taxItem[0], label = taxItem[1])
        }
    } ?: listOf()
}

private fun calculateTaxPercentageFromAmount(amount: Int, taxAmount: Int): Double {
    // Amount 1000 with tax 150 gives 15.0, and an amount of 0 gives Infinity because the division
    // is done on doubles.
    return (taxAmount / amount.toDouble()) * 100.0
}

private fun findClosestTax(taxPercentage: Double, taxList: List<TaxResult>) =
    taxList.minByOrNull { kotlin.math.abs(it.label.removeSuffix("%").toDouble() - taxPercentage) }?.id

private fun generateTaxString(taxId: String, taxAmount: Int): String {
    // Id "1" with tax 150 gives "01000000000150". padStart never truncates, so a longer id or
    // amount makes the string longer.
    val taxIdString = taxId.padStart(2, '0')
    val taxAmountString = taxAmount.toString().padStart(12, '0')
    return "${taxIdString}${taxAmountString}"
}

internal fun List<TaxResult>.toTaxListCode(amount: Int, taxAmount: Int): String? {
    // A tax amount of zero or less, or an empty tax list, yields null.
    return if (taxAmount > 0) {
        val appliedTaxPercentage = calculateTaxPercentageFromAmount(amount, taxAmount)
        findClosestTax(appliedTaxPercentage, this)?.let {
            generateTaxString(it, taxAmount)
        }
    } else null
}
