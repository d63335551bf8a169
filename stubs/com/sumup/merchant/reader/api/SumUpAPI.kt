// Stand-in for the SumUp merchant SDK (not served by any registry here). Each flow is a screen of
// the SDK's, started for a result as the SDK does: here SumUpScreen, which answers at once. SumUp
// is a payment service, so a checkout is answered unpaid (transaction failed) unless the answer is
// replaced, which only tests do; sign-in is a plain stand-in that signs in any affiliate key.
package com.sumup.merchant.reader.api

import android.app.Activity
import android.content.Intent
import android.os.Bundle

object SumUpAPI {
    const val RESULT_CODE = "smp-result-code"
    const val SUCCESSFUL = 1
    const val ERROR_TRANSACTION_FAILED = 2
    const val ERROR_INVALID_AFFILIATE_KEY = 10

    /** The answer to a checkout: its result code and extras. */
    @JvmStatic
    var checkoutAnswer: (SumUpPayment) -> Bundle = ::decline

    @JvmStatic
    fun decline(payment: SumUpPayment) = Bundle().apply { putInt(RESULT_CODE, ERROR_TRANSACTION_FAILED) }

    internal var pendingPayment: SumUpPayment? = null
    internal var pendingLogin: SumUpLogin? = null

    @JvmStatic
    fun isTipOnCardReaderAvailable() = false

    /** The stand-in's card reader is always ready. */
    @JvmStatic
    fun prepareForCheckout() {}

    @JvmStatic
    fun openLoginActivity(activity: Activity, login: SumUpLogin?, requestCode: Int) {
        pendingLogin = login
        start(activity, SumUpScreen.LOGIN, requestCode)
    }

    @JvmStatic
    fun openCardReaderPage(activity: Activity, requestCode: Int) = start(activity, SumUpScreen.CARD_READER, requestCode)

    @JvmStatic
    fun checkout(activity: Activity, payment: SumUpPayment, requestCode: Int) {
        pendingPayment = payment
        start(activity, SumUpScreen.CHECKOUT, requestCode)
    }

    private fun start(activity: Activity, screen: String, requestCode: Int) {
        activity.startActivityForResult(Intent(activity, SumUpScreen::class.java).putExtra(SumUpScreen.SCREEN, screen), requestCode)
    }
}

/** The SDK's screens: each finishes at once with the SDK's answer. */
class SumUpScreen : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val answer = when (intent.getStringExtra(SCREEN)) {
            LOGIN -> Bundle().apply {
                val signedIn = !SumUpAPI.pendingLogin?.affiliateKey.isNullOrBlank()
                putInt(SumUpAPI.RESULT_CODE, if (signedIn) SumUpAPI.SUCCESSFUL else SumUpAPI.ERROR_INVALID_AFFILIATE_KEY)
            }
            CHECKOUT -> SumUpAPI.pendingPayment?.let(SumUpAPI.checkoutAnswer)
                ?: Bundle().apply { putInt(SumUpAPI.RESULT_CODE, SumUpAPI.ERROR_TRANSACTION_FAILED) }
            else -> Bundle()
        }
        val approved = answer.getInt(SumUpAPI.RESULT_CODE) == SumUpAPI.SUCCESSFUL
        setResult(if (approved) RESULT_OK else RESULT_CANCELED, Intent().putExtras(answer))
        finish()
    }

    companion object {
        const val SCREEN = "screen"
        const val LOGIN = "login"
        const val CARD_READER = "card-reader"
        const val CHECKOUT = "checkout"
    }
}
