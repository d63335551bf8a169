/*
 * Connects the SumUp card reader SDK to the app's PaymentProvider interface, covering login,
 * reader settings and card checkout. Each suspending flow stores a callback that resumes its
 * coroutine, saves any data the flow needs in a field, and then starts the SumupHandler activity
 * with that flow's request code. The matching start*Flow method opens the SumUp screen from an
 * activity, and the process*Result method turns the returned intent into a Result through the
 * stored callback. Refund, refund cancel and checkout cancel are not supported and return an
 * error.
 */
package com.zalnotec.instore.payments.providers.sumup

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
import com.zalnotec.instore.payments.model.providers.sumup.ResultCode
import com.zalnotec.instore.util.result.Result
import com.zalnotec.instore.util.result.SimpleError
import com.sumup.merchant.reader.api.SumUpAPI
import com.sumup.merchant.reader.api.SumUpLogin
import com.sumup.merchant.reader.api.SumUpState
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

internal class SumupProvider : PaymentProvider, KoinComponent {

    companion object {

        /**
         * The same request code is passed to startActivityForResult and to the SumUp API calls, so
         * each returned result can be matched to its flow.
         */
        const val REQUEST_CODE_AUTH = 3000
        const val REQUEST_CODE_CHECKOUT = 3001
        const val REQUEST_CODE_SETTINGS = 3002
        const val NOT_SUPPORTED = "ERROR: Not supported method"
    }

    /**
     * startSumupHandlerActivity casts this injected context to Activity, so a flow can only be
     * launched when the injected context is an Activity.
     */
    private val context: Context by inject()
    /**
     * Each callback is set by its suspending method and resumes that coroutine. It is null while
     * no flow of that kind is waiting.
     */
    private var resultAuthCallback: ((Result<Unit, SimpleError>) -> Unit)? = null
    private var resultSettingsCallback: ((Result<Unit, SimpleError>) -> Unit)? = null
    private var resultPaymentCallback: ((Result<PaymentResult, SimpleError>) -> Unit)? = null
    /**
     * Built in authenticate and read later by startAuthFlow, so authenticate must run before the
     * login screen opens.
     */
    private var currentAuth: SumUpLogin? = null
    /**
     * Set by checkout and read by startPaymentFlow, which dereferences it with !!. It is cleared
     * after a payment result or a cancellation.
     */
    private var currentPayment: Payment? = null

    /**
     * A failed SDK init is logged and returned as an Error instead of thrown, so the app keeps
     * running without SumUp.
     */
    override fun setup(): Result<Unit, SimpleError> {
        try {
            SumUpState.init(context)
        } catch (ex: Exception) {
            Log.w(Config.TAG, "SumupSdk unavailable. Sumup payment provider will not work.")
            return Result.Error(ex.toString())
        }

        return Result.Ok()
    }

    override suspend fun authenticate(auth: Auth): Result<Unit, SimpleError> =
        suspendCancellableCoroutine { cont ->
            resultAuthCallback = { cont.resume(it) }

            // A null or blank key is rejected here, so the login below always has a key.
            if (auth.affiliateKey.isNullOrBlank()) {
                cont.resume(Result.Error("SumupSdk requires a valid affiliateKey"))
            } else {
                // The access token is added only when authToken is non-empty. For example,
                // authToken "" builds a login from the affiliate key alone.
                currentAuth = when {
                    auth.authToken.isNullOrEmpty() -> auth.affiliateKey?.let {
                        SumUpLogin.builder(it).build()
                    }
                    else -> auth.affiliateKey?.let {
                        SumUpLogin.builder(it).accessToken(auth.authToken).build()
                    }
                }
                startSumupHandlerActivity(REQUEST_CODE_AUTH)

                // On cancellation the waiting callback gets an auth error and is then dropped, so
                // a late result has nothing to resume.
                cont.invokeOnCancellation {
                    resultAuthCallback?.invoke(Result.Error("Error: Auth error"))

                    resultAuthCallback = null
                }
            }
        }

    @Suppress("UNUSED")
    fun startAuthFlow(activity: Activity) {
        SumUpAPI.openLoginActivity(activity, currentAuth, REQUEST_CODE_AUTH)
    }

    @Suppress("UNUSED")
    fun processAuthResult(resultCode: Int, data: Intent?) {

        if (data == null) {
            resultAuthCallback?.invoke(Result.Error("Unexpected Error. Auth flow was cancelled"))
            return
        }

        val extras = data.extras
        // Missing extras give a null code, which falls into the error branch and produces the
        // message "Unexpected Error. null".
        val code = if (extras != null) ResultCode.from(extras.getInt("smp-result-code")) else null

        // An account that is already logged in counts as a successful login.
        if (code == ResultCode.SUCCESSFUL || code == ResultCode.ERROR_ALREADY_LOGGED_IN) {
            resultAuthCallback?.invoke(Result.Ok())
        } else {
            resultAuthCallback?.invoke(Result.Error("Unexpected Error. $code"))
        }
    }

    override suspend fun settings(): Result<Unit, SimpleError> =
        suspendCancellableCoroutine { cont ->
            resultSettingsCallback = { cont.resume(it) }

            startSumupHandlerActivity(REQUEST_CODE_SETTINGS)

            cont.invokeOnCancellation {
                resultSettingsCallback?.invoke(Result.Error("Error: Open settings error"))

                resultSettingsCallback = null
            }
        }

    @Suppress("UNUSED")
    fun startSettingsFlow(activity: Activity) {
        SumUpAPI.openCardReaderPage(activity, REQUEST_CODE_SETTINGS)
    }

    @Suppress("UNUSED")
    fun processSettingsResult() {
        // Reports Ok whenever the reader page returns, without checking a result code.
        resultSettingsCallback?.invoke(Result.Ok())
    }

    override suspend fun preCheckout(): Result<Unit, SimpleError> {
        // Always returns Ok and does not check whether the preparation call succeeded.
        SumUpAPI.prepareForCheckout()

        return Result.Ok()
    }

    override suspend fun checkout(payment: Payment): Result<PaymentResult, SimpleError> =
        suspendCancellableCoroutine { cont ->
            resultPaymentCallback = { cont.resume(it) }
            currentPayment = payment

            startSumupHandlerActivity(REQUEST_CODE_CHECKOUT)

            cont.invokeOnCancellation {
                resultPaymentCallback?.invoke(Result.Error("Error: Payment cancelled"))

                currentPayment = null
                resultPaymentCallback = null
            }
        }

    @Suppress("UNUSED")
    fun startPaymentFlow(activity: Activity) {
        // Needs checkout to have stored currentPayment first. The app's Payment is converted to
        // the SDK's checkout request.
        SumUpAPI.checkout(activity, toSumupPayment(currentPayment!!), REQUEST_CODE_CHECKOUT)
    }

    private fun handleError(error: String) {
        resultPaymentCallback?.invoke(Result.Error("Error processing payment. Checkout flow failed. $error"))
    }

    /**
     * Only SUCCESSFUL yields Ok with data built by toPaymentResult. Any other code, missing
     * extras, or an exception during conversion goes to handleError. The finally block clears the
     * payment state in every case, so the next checkout starts empty.
     */
    fun processPaymentResult(resultCode: Int, data: Intent?) {
        try {
            val extras = data?.extras

            val code = extras?.let { ResultCode.from(it.getInt("smp-result-code")) }
            if (code == ResultCode.SUCCESSFUL) {
                resultPaymentCallback?.invoke(Result.Ok(toPaymentResult(data)))
            } else {
                handleError("$code")
            }
        } catch (ex: Exception) {
            handleError(ex.message ?: "Unknown error")
        } finally {
            currentPayment = null
            resultPaymentCallback = null
        }
    }

    override suspend fun cancelCheckout(): Result<Unit, SimpleError> {
        // Unsupported operations return the NOT_SUPPORTED text as an error.
        return Result.Error(NOT_SUPPORTED)
    }

    override suspend fun preRefund(): Result<Unit, SimpleError> {
        // Nothing needs preparing before a refund, so this returns Ok.
        return Result.Ok()
    }

    override suspend fun refund(refund: Refund): Result<RefundResult, SimpleError> {
        return Result.Error(NOT_SUPPORTED)
    }

    override suspend fun cancelRefund(): Result<Unit, SimpleError> {
        return Result.Error(NOT_SUPPORTED)
    }

    // Launches the handler activity, which runs the SumUp flow for the given request code
    private fun startSumupHandlerActivity(requestCode: Int) {
        val intent = Intent(context, SumupHandler::class.java)
        // The request code goes into the intent as an extra so the handler can tell which flow to
        // run, and it is also used as the activity result code.
        intent.putExtra("requestCode", requestCode)
        (context as Activity).startActivityForResult(intent, requestCode)
    }
}
