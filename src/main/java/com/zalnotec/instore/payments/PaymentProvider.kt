/*
 * Defines the contract every payment backend implements, plus a factory that picks one backend per
 * PaymentProcessors value. Each call reports success or a SimpleError through Result. Setup is the
 * only blocking call, and the rest suspend. Checkout and refund each have a pre-step and a cancel
 * step alongside the main call. The Koin module passes a PaymentProcessors value into
 * getPaymentProvider to build its single provider.
 */
package com.zalnotec.instore.payments

import com.zalnotec.instore.payments.model.Auth
import com.zalnotec.instore.payments.model.Payment
import com.zalnotec.instore.payments.model.PaymentProcessors
import com.zalnotec.instore.payments.model.PaymentResult
import com.zalnotec.instore.payments.model.Refund
import com.zalnotec.instore.payments.model.RefundResult
import com.zalnotec.instore.payments.providers.DefaultPaymentProvider
import com.zalnotec.instore.payments.providers.broadpos.BroadPosProvider
import com.zalnotec.instore.payments.providers.jaltatra.JaltatraProvider
import com.zalnotec.instore.payments.providers.positive.PositiveProvider
import com.zalnotec.instore.payments.providers.sumup.SumupProvider
import com.zalnotec.instore.util.result.Result
import com.zalnotec.instore.util.result.SimpleError

interface PaymentProvider {
    fun setup(): Result<Unit, SimpleError>
    suspend fun authenticate(auth: Auth): Result<Unit, SimpleError>
    suspend fun settings(): Result<Unit, SimpleError>
    suspend fun preCheckout(): Result<Unit, SimpleError>
    suspend fun checkout(payment: Payment): Result<PaymentResult, SimpleError>
    suspend fun cancelCheckout(): Result<Unit, SimpleError>
    suspend fun preRefund(): Result<Unit, SimpleError>
    suspend fun refund(refund: Refund): Result<RefundResult, SimpleError>
    suspend fun cancelRefund(): Result<Unit, SimpleError>
}

/**
 * Maps the four named processors to their own providers. Any other PaymentProcessors value falls
 * to the else branch and gets DefaultPaymentProvider.
 */
fun getPaymentProvider(provider: PaymentProcessors): PaymentProvider = when(provider) {
    PaymentProcessors.SUMUP -> SumupProvider()
    PaymentProcessors.BROADPOS -> BroadPosProvider()
    PaymentProcessors.JALTATRA -> JaltatraProvider()
    PaymentProcessors.POSITIVE -> PositiveProvider()
    else -> DefaultPaymentProvider()
}
