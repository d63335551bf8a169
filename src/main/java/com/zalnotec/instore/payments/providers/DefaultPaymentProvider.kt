/*
 * Implements PaymentProvider without any terminal behind it. setup, preCheckout and preRefund
 * return Ok. Every other operation returns an Error with "Not implemented". A caller can therefore
 * pass setup and each pre-step, but any checkout, refund, cancellation, authentication or settings
 * call fails at once.
 */
package com.zalnotec.instore.payments.providers

import com.zalnotec.instore.payments.PaymentProvider
import com.zalnotec.instore.payments.model.Auth
import com.zalnotec.instore.payments.model.Payment
import com.zalnotec.instore.payments.model.PaymentResult
import com.zalnotec.instore.payments.model.Refund
import com.zalnotec.instore.payments.model.RefundResult
import com.zalnotec.instore.util.result.Result
import com.zalnotec.instore.util.result.SimpleError

class DefaultPaymentProvider : PaymentProvider {
    override fun setup(): Result<Unit, SimpleError> {
        return Result.Ok()
    }

    /**
     * The auth argument is ignored and the call fails.
     */
    override suspend fun authenticate(auth: Auth): Result<Unit, SimpleError> {
        return Result.Error("Not implemented")
    }

    override suspend fun settings(): Result<Unit, SimpleError> {
        return Result.Error("Not implemented")
    }

    /**
     * Ok lets the checkout flow reach its next step, where checkout itself then returns the Error.
     */
    override suspend fun preCheckout(): Result<Unit, SimpleError> {
        return Result.Ok()
    }

    override suspend fun checkout(payment: Payment): Result<PaymentResult, SimpleError> {
        return Result.Error("Not implemented")
    }

    override suspend fun cancelCheckout(): Result<Unit, SimpleError> {
        return Result.Error("Not implemented")
    }

    /**
     * Ok here, like preCheckout, so the failure surfaces only when refund is called.
     */
    override suspend fun preRefund(): Result<Unit, SimpleError> {
        return Result.Ok()
    }

    override suspend fun refund(refund: Refund): Result<RefundResult, SimpleError> {
        return Result.Error("Not implemented")
    }

    override suspend fun cancelRefund(): Result<Unit, SimpleError> {
        return Result.Error("Not implemented")
    }
}
