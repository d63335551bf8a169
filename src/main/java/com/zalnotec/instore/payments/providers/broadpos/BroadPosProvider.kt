/*
 * Runs card payments and refunds through a POSLink terminal wrapper. setup must succeed before any
 * other call, because it is the only place posLink is assigned. checkout and refund map the model
 * into a PaymentRequest, send it, and then read the response that posLink keeps from that
 * transaction. That response becomes an Ok result only for a listed success code. Both cancel
 * methods call the same terminal cancel and turn an exception into an Error.
 */
package com.zalnotec.instore.payments.providers.broadpos

import android.content.Context
import android.util.Log

import com.zalnotec.instore.payments.Config
import com.zalnotec.instore.payments.PaymentProvider
import com.zalnotec.instore.payments.model.Auth
import com.zalnotec.instore.payments.model.Payment
import com.zalnotec.instore.payments.model.PaymentResult
import com.zalnotec.instore.payments.model.Refund
import com.zalnotec.instore.payments.model.RefundResult
import com.zalnotec.instore.util.coroutines.IDispatchers
import com.zalnotec.instore.util.io.pos.pax.POSLink
import com.zalnotec.instore.util.result.Result
import com.zalnotec.instore.util.result.SimpleError
import com.pax.poslink.ProcessTransResult

import kotlinx.coroutines.CoroutineDispatcher

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class BroadPosProvider : PaymentProvider, KoinComponent {

    /**
     * Both dependencies come from Koin through inject(), which resolves them on first access, not
     * when the object is built.
     */
    val context: Context by inject()
    val dispatcher: IDispatchers<CoroutineDispatcher> by inject()

    /**
     * Any method that touches posLink before a successful setup throws
     * UninitializedPropertyAccessException instead of returning an Error.
     */
    private lateinit var posLink: POSLink
    /**
     * Terminal result codes counted as approved. Any other code, including an empty one, produces
     * an Error carrying the code and its text.
     */
    private val successCodes: List<String> = listOf("000000", "000001", "000002", "000003")

    override fun setup(): Result<Unit, SimpleError> {
        try {
            // If getInstance throws, for example on hardware without the POS library, posLink
            // stays unset and the exception text is returned as the Error.
            posLink = POSLink.getInstance(context, dispatcher)
        } catch (ex: Exception) {
            Log.w(Config.TAG, "POSLink unavailable. BroadPos payment provider will not work. This error could be because of running on a non pax device.")
            return Result.Error(ex.toString())
        }

        return Result.Ok()
    }

    override suspend fun settings(): Result<Unit, SimpleError> {
        return Result.Error("Not implemented")
    }

    /**
     * Always Ok: the terminal needs no login here, and auth is not read.
     */
    override suspend fun authenticate(auth: Auth): Result<Unit, SimpleError> {
        return Result.Ok()
    }

    override suspend fun preCheckout(): Result<Unit, SimpleError> {
        return Result.Ok()
    }

    override suspend fun checkout(payment: Payment): Result<PaymentResult, SimpleError> {

        val paymentRequest = payment.toBroadPosPayment()
        // The call returns only a transport status. The payment details are read afterwards from
        // posLink.paymentResponse, so that read must follow this call.
        val transactionResult = posLink.processPaymentTransaction(paymentRequest)

        // OK only means the terminal answered. Approval is decided by processCheckoutResult.
        // TimeOut and ERROR give text such as "TimeOut, <Msg>".
        return when (transactionResult.Code) {
            ProcessTransResult.ProcessTransResultCode.OK -> processCheckoutResult()
            ProcessTransResult.ProcessTransResultCode.TimeOut, ProcessTransResult.ProcessTransResultCode.ERROR -> Result.Error("${transactionResult.Code}, ${transactionResult.Msg}")
        }
    }

    private fun processCheckoutResult(): Result<PaymentResult, SimpleError> {
        // Reads the response left by the most recent transaction, so this is only meaningful right
        // after processPaymentTransaction.
        val paymentResponse = posLink.paymentResponse

        if (successCodes.contains(paymentResponse.ResultCode)) {
            return Result.Ok(paymentResponse.toPaymentResult())
        }

        return Result.Error("${paymentResponse.ResultCode}, ${paymentResponse.ResultTxt}")
    }

    override suspend fun cancelCheckout(): Result<Unit, SimpleError> {
        try {
            posLink.cancelPaymentTransaction()
        } catch (ex: Exception) {
            Log.e(Config.TAG, "Error cancelling payment transaction", ex)
            return Result.Error(ex.toString())
        }

        return Result.Ok()
    }

    override suspend fun preRefund(): Result<Unit, SimpleError> {
        return Result.Ok()
    }

    override suspend fun refund(refund: Refund): Result<RefundResult, SimpleError> {
        val refundRequest = refund.toBroadPosRefund()
        // A refund goes through the same transaction call as a payment. The request built by
        // toBroadPosRefund differs in its TransType.
        val transactionResult = posLink.processPaymentTransaction(refundRequest)

        return when (transactionResult.Code) {
            ProcessTransResult.ProcessTransResultCode.OK -> processRefundResult()
            ProcessTransResult.ProcessTransResultCode.TimeOut, ProcessTransResult.ProcessTransResultCode.ERROR -> Result.Error("${transactionResult.Code}, ${transactionResult.Msg}")
        }
    }

    private fun processRefundResult(): Result<RefundResult, SimpleError> {
        // Refunds read the same paymentResponse property as payments, because posLink stores one
        // response for both.
        val refundResponse = posLink.paymentResponse

        if (successCodes.contains(refundResponse.ResultCode)) {
            return Result.Ok(refundResponse.toRefundResult())
        }

        return Result.Error("${refundResponse.ResultCode}, ${refundResponse.ResultTxt}")
    }

    override suspend fun cancelRefund(): Result<Unit, SimpleError> {
        try {
            // Uses the same cancel call as cancelCheckout, since the terminal has one cancel for
            // whichever transaction is in progress.
            posLink.cancelPaymentTransaction()
        } catch (ex: Exception) {
            Log.e(Config.TAG, "Error cancelling payment transaction", ex)
            return Result.Error(ex.toString())
        }

        return Result.Ok()
    }
}
