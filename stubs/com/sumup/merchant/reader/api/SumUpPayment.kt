// Stand-in for the SumUp merchant SDK (not served by any registry here): a checkout's request.
package com.sumup.merchant.reader.api

import java.math.BigDecimal

class SumUpPayment private constructor(builder: Builder) {
    enum class Currency { BGN, BRL, CHF, CLP, CZK, DKK, EUR, GBP, HUF, NOK, PLN, RON, SEK, USD }

    val total = builder.total
    val currency = builder.currency
    val foreignTransactionId = builder.foreignTransactionId
    val tip = builder.tip
    val tipOnCardReader = builder.tipOnCardReader
    val title = builder.title
    val receiptSms = builder.receiptSms
    val receiptEmail = builder.receiptEmail
    val skipSuccessScreen = builder.skipSuccessScreen
    val skipFailedScreen = builder.skipFailedScreen

    class Builder {
        internal var total: BigDecimal? = null
        internal var currency: Currency? = null
        internal var foreignTransactionId: String? = null
        internal var tip: BigDecimal? = null
        internal var tipOnCardReader = false
        internal var title: String? = null
        internal var receiptSms: String? = null
        internal var receiptEmail: String? = null
        internal var skipSuccessScreen = false
        internal var skipFailedScreen = false

        fun total(value: BigDecimal) = apply { total = value }
        fun currency(value: Currency) = apply { currency = value }
        fun foreignTransactionId(value: String) = apply { foreignTransactionId = value }
        fun tip(value: BigDecimal) = apply { tip = value }
        fun tipOnCardReader() = apply { tipOnCardReader = true }
        fun title(value: String?) = apply { title = value }
        fun receiptSMS(value: String?) = apply { receiptSms = value }
        fun receiptEmail(value: String?) = apply { receiptEmail = value }
        fun skipSuccessScreen() = apply { skipSuccessScreen = true }
        fun skipFailedScreen() = apply { skipFailedScreen = true }

        fun build(): SumUpPayment {
            requireNotNull(total) { "A payment needs a total" }
            requireNotNull(currency) { "A payment needs a currency" }
            return SumUpPayment(this)
        }
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
