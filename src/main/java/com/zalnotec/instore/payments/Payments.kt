/*
 * Routes payment actions from the plugin host to a PaymentProvider resolved from Koin, decoding
 * JSON payloads into model objects and reporting each outcome back under the caller's callbackUid.
 * SETUP must come first: initProvider assigns the lateinit paymentProvider that every other action
 * reads, so an earlier action fails with an uninitialized-property error. Apart from setup, each
 * provider call runs on the io dispatcher inside the plugin scope, then switches to main before
 * calling sendSuccess or sendFailure. Checkout and refund results are encoded back to JSON as the
 * success payload; other actions succeed with no data.
 */
package com.zalnotec.instore.payments

import com.zalnotec.instore.Plugin
import com.zalnotec.instore.payments.model.Auth
import com.zalnotec.instore.payments.model.Payment
import com.zalnotec.instore.payments.model.PaymentProcessors
import com.zalnotec.instore.payments.model.PaymentResult
import com.zalnotec.instore.payments.model.Refund
import com.zalnotec.instore.payments.model.RefundResult
import com.zalnotec.instore.util.result.Result
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import org.koin.core.component.get
import org.koin.core.context.loadKoinModules
import org.koin.core.context.unloadKoinModules
import org.koin.core.parameter.parametersOf

class Payments : Plugin<Action>(Config) {

    /**
     * Written only by initProvider; every action handler below reads it.
     */
    private lateinit var paymentProvider: PaymentProvider
    /**
     * Stays null until the first setup and holds the last processor chosen, so initProvider can
     * tell whether a different one is requested.
     */
    private var provider: PaymentProcessors? = null

    override val actionSerializer: KSerializer<Action> = Action.serializer()

    /**
     * Runs synchronously on the calling thread, unlike the other actions. Example: setup with
     * processor A and then B makes the second call see A != B and reload the module, so get builds
     * a new provider for B; a second setup with A leaves the module as loaded.
     */
    fun initProvider(provider: PaymentProcessors, callbackUid: String?) {
        // Reloading the module drops the single built for another processor.
        if (this.provider != null && this.provider != provider) {
            unloadKoinModules(paymentsModule)
            loadKoinModules(paymentsModule)
        }
        // Assigned only after the comparison above, which needs the previous value.
        this.provider = provider

        paymentProvider = get { parametersOf(provider) }

        // Setup's outcome is reported immediately, with no dispatcher switch.
        val setupResult = paymentProvider.setup()

        when (setupResult) {
            is Result.Ok -> sendSuccess(Action.SETUP, callbackUid = callbackUid)
            is Result.Error -> sendFailure(Action.SETUP, setupResult.error.message, callbackUid)
        }
    }

    private fun authenticate(auth: Auth, callbackUid: String?) {
        // Only the provider call runs on io; the result is handled on main so that responses are
        // sent from the main dispatcher.
        scope.launch(dispatchers.io) {
            val authResult = paymentProvider.authenticate(auth)
            withContext(dispatchers.main) {
                when (authResult) {
                    is Result.Ok -> sendSuccess(Action.AUTHENTICATE, callbackUid = callbackUid)
                    is Result.Error -> sendFailure(Action.AUTHENTICATE, authResult.error.message, callbackUid)
                }
            }
        }
    }

    private fun settings(callbackUid: String?) {
        scope.launch(dispatchers.io) {
            val settingsResult = paymentProvider.settings()
            withContext(dispatchers.main) {
                when (settingsResult) {
                    is Result.Ok -> sendSuccess(Action.SETTINGS, callbackUid = callbackUid)
                    is Result.Error -> sendFailure(Action.SETTINGS, settingsResult.error.message, callbackUid)
                }
            }
        }
    }

    private fun checkout(payment: Payment, callbackUid: String?) {
        scope.launch(dispatchers.io) {
            // Its return value is ignored; because it runs in the same coroutine, it finishes
            // before checkout starts.
            paymentProvider.preCheckout()

            val checkoutResult = paymentProvider.checkout(payment)

            withContext(dispatchers.main) {
                // On success the PaymentResult is serialized with the shared json instance and
                // sent as data; on error only the message is sent.
                when (checkoutResult) {
                    is Result.Ok -> sendSuccess(
                        Action.CHECKOUT,
                        json.encodeToString(PaymentResult.serializer(), checkoutResult.item),
                        callbackUid
                    )
                    is Result.Error -> sendFailure(
                        Action.CHECKOUT,
                        checkoutResult.error.message,
                        callbackUid
                    )
                }
            }
        }
    }

    private fun cancelCheckout(callbackUid: String?) {
        scope.launch(dispatchers.io) {
            val cancelCheckoutResult = paymentProvider.cancelCheckout()

            withContext(dispatchers.main) {
                when (cancelCheckoutResult) {
                    is Result.Ok -> sendSuccess(Action.CANCEL_CHECKOUT, callbackUid = callbackUid)
                    is Result.Error -> sendFailure(
                        Action.CANCEL_CHECKOUT,
                        cancelCheckoutResult.error.message,
                        callbackUid
                    )
                }
            }
        }
    }

    private fun refund(refund: Refund, callbackUid: String?) {
        scope.launch(dispatchers.io) {
            // As with preCheckout, the result is ignored and it completes before refund is called.
            paymentProvider.preRefund()

            val refundResult = paymentProvider.refund(refund)

            withContext(dispatchers.main) {
                // A RefundResult is encoded as the success data, and a failure carries only the
                // error message.
                when (refundResult) {
                    is Result.Ok -> sendSuccess(
                        Action.REFUND,
                        json.encodeToString(RefundResult.serializer(), refundResult.item),
                        callbackUid
                    )
                    is Result.Error -> sendFailure(
                        Action.REFUND,
                        refundResult.error.message,
                        callbackUid
                    )
                }
            }
        }
    }

    private fun cancelRefund(callbackUid: String?) {
        scope.launch(dispatchers.io) {
            val cancelRefundResult = paymentProvider.cancelRefund()

            withContext(dispatchers.main) {
                when (cancelRefundResult) {
                    is Result.Ok -> sendSuccess(Action.CANCEL_REFUND, callbackUid = callbackUid)
                    is Result.Error -> sendFailure(
                        Action.CANCEL_REFUND,
                        cancelRefundResult.error.message,
                        callbackUid
                    )
                }
            }
        }
    }

    /**
     * The base reporting runs first, then the stack trace is printed to standard error.
     */
    override fun reportError(exception: Exception) {
        super.reportError(exception)
        exception.printStackTrace()
    }

    override fun handleAction(action: Action, data: String?, callbackUid: String?) {
        when (action) {
            Action.SETUP -> {
                // When isArgsValid returns false the action is dropped here; otherwise data is
                // force-unwrapped below, so a null value would throw.
                if (!isArgsValid(action, data, callbackUid)) return

                val provider =
                    PaymentProcessors.fromString(data!!)

                initProvider(provider, callbackUid)
            }
            Action.AUTHENTICATE -> {
                if (!isArgsValid(action, data, callbackUid)) return

                // A malformed payload makes decodeFromString throw a SerializationException, which
                // is not caught in this method.
                val auth = json.decodeFromString(Auth.serializer(), data!!)
                authenticate(auth, callbackUid)
            }
            // Settings, cancel checkout and cancel refund take no payload, so they skip the
            // argument check.
            Action.SETTINGS -> {
                settings(callbackUid)
            }
            Action.CHECKOUT -> {
                if (!isArgsValid(action, data, callbackUid)) return

                val payment = json.decodeFromString(Payment.serializer(), data!!)
                checkout(payment, callbackUid)
            }
            Action.CANCEL_CHECKOUT -> {
                cancelCheckout(callbackUid)
            }
            Action.REFUND -> {
                if (!isArgsValid(action, data, callbackUid)) return

                val refund = json.decodeFromString(Refund.serializer(), data!!)
                refund(refund, callbackUid)
            }
            Action.CANCEL_REFUND -> {
                cancelRefund(callbackUid)
            }
            else -> { //no-op
            }
        }
    }

    companion object {
        fun create(): Payments {
            // The module is loaded before construction so that the get call in initProvider can
            // resolve a provider.
            loadKoinModules(paymentsModule)
            return Payments()
        }
    }
}
