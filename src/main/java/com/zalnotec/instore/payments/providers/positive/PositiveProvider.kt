/*
 * Runs sales and refunds through the Positive terminal library and turns its broadcast replies
 * into suspending results. Both checkout and refund store a callback that resumes the caller,
 * register a fresh receiver for the terminal's broadcasts, then start the transaction. The
 * receiver passes each reply to handleResult or handleUnknownError, which unregister it and choose
 * the success, error or cancel path. All of these share one set of pending fields, so only one
 * operation is tracked at a time, and clearPending wipes the payment and refund state together.
 */
package com.zalnotec.instore.payments.providers.positive

import android.content.Context
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import com.brivaro.libpositive.PosIntegrate
import com.brivaro.libpositive.wrappers.PositiveTransResult
import com.zalnotec.instore.payments.PaymentProvider
import com.zalnotec.instore.payments.model.Auth
import com.zalnotec.instore.payments.model.Payment
import com.zalnotec.instore.payments.model.PaymentResult
import com.zalnotec.instore.payments.model.Refund
import com.zalnotec.instore.payments.model.RefundResult
import com.zalnotec.instore.util.result.Result
import com.zalnotec.instore.util.result.Result.Companion.Error
import com.zalnotec.instore.util.result.Result.Companion.Ok
import com.zalnotec.instore.util.result.SimpleError
import java.util.HashMap
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class PositiveProvider : PaymentProvider, KoinComponent {

    /**
     * Injected by Koin; used to start and cancel transactions and to register and unregister the
     * result receiver.
     */
    val context: Context by inject()

    private var currentPayment: Payment? = null
    /**
     * Resumes the suspended checkout; set before the transaction starts and cleared by
     * clearPending or by cancellation, so a result arriving later finds null and is dropped.
     */
    private var resultPaymentCallback: ((Result<PaymentResult, SimpleError>) -> Unit)? = null

    private var currentRefund: Refund? = null
    /**
     * Refund counterpart of the payment callback, with the same lifetime.
     */
    private var resultRefundCallback: ((Result<RefundResult, SimpleError>) -> Unit)? = null

    /**
     * Holds the receiver from the latest registerReceiver call, and every unregister path uses it,
     * so a second registration before a reply replaces the reference to the first receiver.
     */
    private var currentReceiver: PositiveProviderResultReceiver? = null

    override fun setup(): Result<Unit, SimpleError> = Ok()

    override suspend fun authenticate(auth: Auth): Result<Unit, SimpleError> = Ok()

    override suspend fun settings(): Result<Unit, SimpleError> = Error("Not implemented")

    override suspend fun preCheckout(): Result<Unit, SimpleError> = Ok()

    override suspend fun checkout(payment: Payment): Result<PaymentResult, SimpleError> =
        suspendCancellableCoroutine { continuation ->
            this.resultPaymentCallback = { result: Result<PaymentResult, SimpleError> ->
                continuation.resume(result)
            }
            this.currentPayment = payment
            // The callback is stored and the receiver is listening before executeTransaction runs,
            // so a reply that comes back at once can still resume the coroutine.
            registerReceiver()
            PosIntegrate.executeTransaction(
                context,
                PosIntegrate.TRANSACTION_TYPE.TRANSACTION_TYPE_SALE,
                HashMap<PosIntegrate.CONFIG_TYPE, String>().apply {
                    // The amount is sent as the string form of payment.amount, alongside a fixed
                    // language and printing turned off.
                    this[PosIntegrate.CONFIG_TYPE.CT_AMOUNT] = payment.amount.toString()
                    this[PosIntegrate.CONFIG_TYPE.CT_LANGUAGE] = "en_GB"
                    this[PosIntegrate.CONFIG_TYPE.CT_DISABLEPRINTING] = "true"
                },
            )

            // On coroutine cancellation this stops listening, reports a cancelled error through
            // the stored callback and clears only the payment fields.
            continuation.invokeOnCancellation {
                context.unregisterReceiver(currentReceiver)
                resultPaymentCallback?.invoke(Error("Error: Payment cancelled"))
                currentPayment = null
                resultPaymentCallback = null
            }
        }

    /**
     * This only asks the library to cancel and returns Ok at once; the checkout itself completes
     * only if the terminal then broadcasts a cancelled result, which reaches onCancel.
     */
    override suspend fun cancelCheckout(): Result<Unit, SimpleError> {
        startCancelFlow()
        return Ok()
    }

    override suspend fun preRefund(): Result<Unit, SimpleError> = Ok()

    override suspend fun refund(refund: Refund): Result<RefundResult, SimpleError> =
        suspendCancellableCoroutine { continuation ->
            this.resultRefundCallback = { result: Result<RefundResult, SimpleError> ->
                continuation.resume(result)
            }
            this.currentRefund = refund
            registerReceiver()

            // Same options as checkout, but with the refund transaction type and the refund
            // amount.
            PosIntegrate.executeTransaction(
                context,
                PosIntegrate.TRANSACTION_TYPE.TRANSACTION_TYPE_REFUND,
                HashMap<PosIntegrate.CONFIG_TYPE, String>().apply {
                    this[PosIntegrate.CONFIG_TYPE.CT_AMOUNT] = refund.amount.toString()
                    this[PosIntegrate.CONFIG_TYPE.CT_LANGUAGE] = "en_GB"
                    this[PosIntegrate.CONFIG_TYPE.CT_DISABLEPRINTING] = "true"
                },
            )

            // Mirrors the checkout cancellation handler for the refund fields.
            continuation.invokeOnCancellation {
                context.unregisterReceiver(currentReceiver)
                resultRefundCallback?.invoke(Error("Error: Refund cancelled"))
                currentRefund = null
                resultRefundCallback = null
            }
        }

    override suspend fun cancelRefund(): Result<Unit, SimpleError> {
        startCancelFlow()
        return Ok()
    }

    private fun startCancelFlow() {
        PosIntegrate.cancelTransaction(context)
    }

    /**
     * Approval alone is not enough: a response code other than "00" throws and is turned into an
     * error by handleError. Both callbacks are invoked, but only the one for the pending operation
     * is non-null. The finally block clears the pending state on every path.
     */
    private fun onSuccess(result: PositiveTransResult) {
        try {
            if (result.responseCode != "00") {
                throw Exception("Error. Response code: ${result.responseCode}")
            }
            resultPaymentCallback?.invoke(Result.Ok(toPaymentResult(result)))
            resultRefundCallback?.invoke(Result.Ok(toRefundResult(result)))
        } catch (e: Exception) {
            handleError(e.toString())
        } finally {
            clearPending()
        }
    }

    private fun onError(result: PositiveTransResult) {
        // For example, error code 12 with text "Declined" gives "[12] Declined", which handleError
        // then prefixes.
        handleError("[${result.errorCode}] ${result.errorText}")
        clearPending()
    }

    private fun onCancel() {
        handleError("Canceled")
        clearPending()
    }

    /**
     * Clears both payment and refund state at once; callers run it after delivering a result, so
     * each callback fires at most once from these paths.
     */
    private fun clearPending() {
        currentPayment = null
        resultPaymentCallback = null
        currentRefund = null
        resultRefundCallback = null
    }

    /**
     * Sends the same text to whichever callback is pending, with a payment or refund prefix. It
     * does not clear state, so every caller follows it with clearPending.
     */
    private fun handleError(error: String) {
        resultPaymentCallback?.invoke(
            Error("Error processing payment: $error"),
        )
        resultRefundCallback?.invoke(
            Error("Error processing refund: $error"),
        )
    }

    /**
     * The receiver is unregistered before dispatch, so each registration handles one result.
     * Approval is checked first, so a result flagged both approved and cancelled counts as
     * success. isError needs both flags false, so the cancel branch runs only for results that are
     * cancelled and not approved.
     */
    fun handleResult(result: PositiveTransResult) {
        Log.i(TAG_POSITIVE_PROVIDER, "Processing payment result: $result")
        val isApproved = result.isTransApproved
        val isError = !result.isTransApproved && !result.isTransCancelled
        val isCanceled = result.isTransCancelled
        context.unregisterReceiver(currentReceiver)

        when {
            isApproved -> onSuccess(result)
            isError -> onError(result)
            isCanceled -> onCancel()
        }
    }

    /**
     * Called when the result broadcast reports no matching transaction; the pending operation
     * fails with "Transaction not found".
     */
    fun handleUnknownError() {
        Log.i(TAG_POSITIVE_PROVIDER, "Transaction not found handler")
        context.unregisterReceiver(currentReceiver)
        handleError("Transaction not found")
        clearPending()
    }

    /**
     * Builds a new receiver on each call, listening for the ack, result and status actions of the
     * terminal app.
     */
    private fun registerReceiver() {
        val filter =
            IntentFilter().apply {
                addAction("com.brivaro.TRANSACTION_ACK")
                addAction("com.brivaro.TRANSACTION_RESULT")
                addAction("com.brivaro.TRANSACTION_STATUS")
            }

        currentReceiver = PositiveProviderResultReceiver(this)

        // The results are broadcast by the terminal app, so the receiver must be exported
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(currentReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            context.registerReceiver(currentReceiver, filter)
        }
    }

    companion object {
        const val TAG_POSITIVE_PROVIDER = "PositiveProvider"
    }
}
