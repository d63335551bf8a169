/*
 * Connects the payment interface to an external handler Activity. Checkout, refund and tax-list
 * requests each launch JaltatraHandler for a result with their own request code. The start*Flow
 * methods pass the stored payment or refund to MPosInvocationManager together with an Activity,
 * and the process*Result methods turn the returned code and Intent into a result. Each suspend
 * call parks its continuation's resume in a callback field; a result or cancel method invokes that
 * callback and then clears the pending state. After an approved checkout, an adjustment record is
 * posted over HTTP in the background.
 */
package com.zalnotec.instore.payments.providers.jaltatra

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import com.zalnotec.instore.payments.Config
import com.zalnotec.instore.payments.PaymentProvider
import com.zalnotec.instore.payments.model.Auth
import com.zalnotec.instore.payments.model.Payment
import com.zalnotec.instore.payments.model.PaymentResult
import com.zalnotec.instore.payments.model.Refund
import com.zalnotec.instore.payments.model.RefundResult
import com.zalnotec.instore.payments.model.providers.jaltatra.ProcessedPayment
import com.zalnotec.instore.payments.model.providers.jaltatra.TaxResult
import com.zalnotec.instore.util.coroutines.IDispatchers
import com.zalnotec.instore.util.result.Result
import com.zalnotec.instore.util.result.SimpleError
import com.google.gson.FieldNamingPolicy
import io.ktor.client.HttpClient
import io.ktor.client.features.json.GsonSerializer
import io.ktor.client.features.json.JsonFeature
import io.ktor.client.features.logging.LogLevel
import io.ktor.client.features.logging.Logging
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class JaltatraProvider: PaymentProvider, KoinComponent {

    companion object {
        /**
         * Each value serves as the "requestCode" extra and the startActivityForResult request
         * code, so finishActivity can close the matching handler.
         */
        const val PROCESS_CHECKOUT = 10
        const val PROCESS_REFUND = 20
        const val PROCESS_TAX_LIST = 30
    }

    val context: Context by inject()
    val dispatcher: IDispatchers<CoroutineDispatcher> by inject()

    /**
     * Coroutines in this scope are launched on dispatcher.io and are not awaited by the payment
     * result.
     */
    protected val scope = CoroutineScope(CoroutineName("jaltatra_provider"))

    private val mPosInvocationManager = MPosInvocationManager()

    private var currentPayment: Payment? = null
    private var currentRefund: Refund? = null

    /**
     * Allows one automatic relaunch of a failed refund; clearRefund resets it.
     */
    private var isRefundSecondAttempt: Boolean = false

    /**
     * Resumes the suspended checkout. It is nulled after delivery, so a late result or cancel
     * finds nothing to resume.
     */
    private var resultPaymentCallback: ((Result<PaymentResult, SimpleError>) -> Unit)? = null
    private var resultRefundCallback: ((Result<RefundResult, SimpleError>) -> Unit)? = null

    private var token: String? = null
    private var apiUrl: String? = null
    /**
     * With expectSuccess false, non-2xx responses don't throw, and the status is checked by hand.
     * The naming policy sends camelCase properties as snake_case, for example totalOriginal
     * becomes total_original.
     */
    private val httpClient = HttpClient {
        install(Logging) { level = LogLevel.BODY }
        install(JsonFeature){
            serializer = GsonSerializer {
                setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                setPrettyPrinting()
            }
        }
        expectSuccess = false
    }
    /**
     * Empty until processTaxListResult succeeds; startPaymentFlow reads whatever list is present.
     */
    private var taxList: List<TaxResult> = emptyList()

    /**
     * Only launches the handler, and the list arrives later, so Ok means the launch didn't throw,
     * for example on the Activity cast.
     */
    override fun setup(): Result<Unit, SimpleError> {
        return try {
            taxList()
            Result.Ok()
        }catch (e: Exception){
            Log.e(Config.TAG, "JaltaTra unavailable. JaltaTra payment provider will not work. Error:  ${e.message}" )
            Result.Error("$e")
        }
    }

    /**
     * Stores the token and base URL later used by the adjustment post, then resumes at once.
     */
    override suspend fun authenticate(auth: Auth): Result<Unit, SimpleError> {
        return suspendCancellableCoroutine { cont ->
            this.token = auth.authToken
            this.apiUrl = auth.apiUrl

            cont.resume(Result.Ok())
        }
    }

    override suspend fun settings(): Result<Unit, SimpleError> {
        return Result.Error("Not implemented")
    }

    override suspend fun preCheckout(): Result<Unit, SimpleError> {
        return Result.Ok()
    }

    /**
     * Suspends until processPaymentResult, cancelCheckout or cancellation invokes
     * resultPaymentCallback.
     */
    override suspend fun checkout(payment: Payment): Result<PaymentResult, SimpleError> {
        return suspendCancellableCoroutine { cont ->
            resultPaymentCallback = { cont.resume(it) }
            this.currentPayment = payment

            startJaltatraHandlerActivity(PROCESS_CHECKOUT)

            cont.invokeOnCancellation {
                resultPaymentCallback?.invoke(Result.Error("Error: Payment cancelled"))
                clearPayment()
            }
        }
    }

    fun startPaymentFlow(activity: Activity){
        // Requires a pending payment with non-null amount and taxAmount; otherwise !! throws
        // NullPointerException.
        val checkoutTaxList = taxList.toTaxListCode(currentPayment?.amount!!, currentPayment?.taxAmount!!)
        mPosInvocationManager.processPayment(currentPayment!!, checkoutTaxList, activity)
    }

    private fun handlePaymentError(error: String){
        resultPaymentCallback?.invoke(Result.Error("Error processing payment. Error: $error"))
    }

    /**
     * A missing or empty "authorization" extra fails the payment even when resultCode is
     * RESULT_OK.
     */
    fun processPaymentResult(resultCode: Int, data: Intent?) {
        if(isResultInvalid(resultCode, data)){
            handlePaymentError("Result code $resultCode or empty auth code")
            clearPayment()
            return
        }

        try {
            val jaltaTraResult = data.toPaymentResult(
                this.currentPayment?.taxAmount ?: 0
            )
            // Captured before the finally block clears currentPayment, because the launched
            // coroutine runs afterwards.
            val originalPayment = this.currentPayment

            scope.launch(dispatcher.io) {
                try {
                    originalPayment ?: throw Exception("Error currentPayment for JaltaTra is null")

                    // Subtotals drop tax and tip from the total, with null counted as zero: amount
                    // 1150, tax 150 and no tip give subtotalOriginal 1000. A null currency
                    // defaults to "HNL".
                    val processedPayment = ProcessedPayment(
                        posId = originalPayment.posId ?: "undefined",
                        transactionNumber = originalPayment.foreignTransactionId,
                        currency = originalPayment.currency ?: "HNL",
                        totalOriginal = originalPayment.amount,
                        totalNew = jaltaTraResult.approvedAmount,
                        taxOriginal = originalPayment.taxAmount ?: 0,
                        taxNew = jaltaTraResult.approvedTaxAmount ?: 0,
                        subtotalOriginal = originalPayment.amount - (originalPayment.taxAmount ?: 0) - (originalPayment.tipAmount ?: 0),
                        subtotalNew = jaltaTraResult.approvedAmount - (jaltaTraResult.approvedTaxAmount ?: 0) - (jaltaTraResult.approvedTipAmount ?: 0),
                        tipOriginal = originalPayment.tipAmount ?: 0,
                        tipNew = jaltaTraResult.approvedTipAmount ?: 0
                    )

                    val httpResponse = httpClient.post<HttpResponse>(){
                        url(urlString = "$apiUrl/fiscalization/honduras/fiscalization-record-adjustment/")
                        headers {
                            append(HttpHeaders.Authorization, "Bearer $token")
                            append(HttpHeaders.ContentType, ContentType.Application.Json.toString())
                        }
                        body = processedPayment
                    }

                    // Only 201 counts as saved; a 200 also throws and ends up only logged.
                    when(httpResponse.status.value){
                        201 -> {}
                        else -> {
                            throw Exception("Error saving the processed payment on Microsites")
                        }
                    }
                }catch (e: Exception){
                    // A failed save is logged only and does not change the checkout result.
                    Log.e(Config.TAG, "Error saving the processed payment. Error: $e - ${e.message}")
                }
            }

            // Reports success immediately, without waiting for the background post.
            resultPaymentCallback?.invoke(Result.Ok(jaltaTraResult))

        }catch (ex: Exception){
            handlePaymentError(ex.message ?: "Unknown error")
        }finally {
            // Runs after either branch, so the callback cannot fire twice for one checkout.
            clearPayment()
        }
    }

    /**
     * Closes the handler started with PROCESS_CHECKOUT and fails the waiting checkout.
     */
    override suspend fun cancelCheckout(): Result<Unit, SimpleError> {
        (context as Activity).finishActivity(PROCESS_CHECKOUT)
        resultPaymentCallback?.invoke(Result.Error("Payment cancelled by POS"))
        clearPayment()

        return Result.Ok()
    }

    override suspend fun preRefund(): Result<Unit, SimpleError> {
        return Result.Ok()
    }

    override suspend fun refund(refund: Refund): Result<RefundResult, SimpleError> {
        // Suspends until processRefundResult, cancelRefund or cancellation invokes
        // resultRefundCallback.
        return suspendCancellableCoroutine { cont ->
            resultRefundCallback = { cont.resume(it) }
            this.currentRefund = refund

            startJaltatraHandlerActivity(PROCESS_REFUND)

            cont.invokeOnCancellation {
                resultRefundCallback?.invoke(Result.Error("Error: Refund cancelled"))
                this.currentRefund = null
                resultRefundCallback = null
            }
        }
    }

    fun startRefundFlow(activity: Activity){
        // Throws NullPointerException if no refund is pending. The retry flag is passed along so
        // the second launch can be handled differently.
        mPosInvocationManager.processRefund(currentRefund!!, activity, isRefundSecondAttempt)
    }

    private fun handleRefundError(error: String){
        resultRefundCallback?.invoke(Result.Error("Error processing refund. Error: $error"))
    }

    fun processRefundResult(resultCode: Int, data: Intent?) {
        if(isResultInvalid(resultCode, data)){
            // A failed refund that is still pending is retried once before reporting the error
            if(!isRefundSecondAttempt && currentRefund != null){
                // Set before relaunching, so a second invalid result takes the error path below.
                isRefundSecondAttempt = true
                startJaltatraHandlerActivity(PROCESS_REFUND)
                return
            }

            handleRefundError("Result code $resultCode or empty auth code")
            clearRefund()
            return
        }

        try {
            // An exception while reading the Intent becomes a refund error rather than escaping.
            resultRefundCallback?.invoke(Result.Ok(data.toRefundResult()))
        }catch (ex: Exception){
            handleRefundError(ex.message ?: "Unknown error")
        }finally {
            // Clears the refund and resets the retry flag on both success and failure.
            clearRefund()
        }
    }

    /**
     * Closes the handler started with PROCESS_REFUND and fails the waiting refund.
     */
    override suspend fun cancelRefund(): Result<Unit, SimpleError> {
        (context as Activity).finishActivity(PROCESS_REFUND)
        resultRefundCallback?.invoke(Result.Error("Refund cancelled by POS"))
        clearRefund()

        return Result.Ok()
    }

    private fun taxList() {
        // The list arrives later through processTaxListResult.
        startJaltatraHandlerActivity(PROCESS_TAX_LIST)
    }

    fun startTaxListFlow(activity: Activity){
        mPosInvocationManager.getTaxList(activity)
    }

    private fun handleTaxListError(error: String){
       Log.e(Config.TAG, "Error processing the tax list. Error: $error")
    }

    fun processTaxListResult(resultCode: Int, data: Intent?) {
        // Unlike payments and refunds, the tax list is checked only by result code, with no
        // authorization extra.
        if (resultCode != Activity.RESULT_OK){
            handleTaxListError("Result code $resultCode")
            return
        }

        try {
            // On failure, the previous taxList stays in place.
            taxList = data.toTaxListResult()
        }catch (ex: Exception){
            handleTaxListError(ex.message ?: "Unknown error")
        }
    }

    // Drops the pending payment and its callback, so a later result finds nothing to answer.
    private fun clearPayment() {
        this.currentPayment = null
        this.resultPaymentCallback = null
    }

    /**
     * Resetting isRefundSecondAttempt gives the next refund its own single retry.
     */
    private fun clearRefund() {
        this.currentRefund = null
        this.resultRefundCallback = null
        isRefundSecondAttempt = false
    }

    /**
     * The injected context must be an Activity; any other Context makes the cast throw
     * ClassCastException.
     */
    private fun startJaltatraHandlerActivity(requestCode: Int){
        val intent = Intent(context, JaltatraHandler::class.java)
        intent.putExtra("requestCode", requestCode)
        (context as Activity).startActivityForResult(intent, requestCode)
    }

    private fun isResultInvalid(resultCode: Int, data: Intent?): Boolean {
        val authCode = data?.getStringExtra("authorization")

        // Examples: RESULT_OK with "authorization" set to "A1" is valid; RESULT_OK with an empty
        // string, or RESULT_CANCELED with any code, is invalid.
        return resultCode != Activity.RESULT_OK || authCode.isNullOrEmpty()
    }
}
