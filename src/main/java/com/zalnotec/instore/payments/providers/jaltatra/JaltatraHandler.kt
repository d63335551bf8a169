/*
 * An activity with no screen of its own runs the Jaltatra checkout, refund and tax-list flows.
 * onCreate reads the "requestCode" extra and hands this activity to the injected provider to start
 * the matching flow. The external app's answer comes back to onActivityResult, which passes it to
 * the provider's result handler for that code and then closes the activity. An absent or unmatched
 * code starts no flow.
 */
package com.zalnotec.instore.payments.providers.jaltatra

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.zalnotec.instore.payments.PaymentProvider
import org.koin.android.ext.android.inject

internal class JaltatraHandler : AppCompatActivity() {
    /**
     * Each branch casts this to JaltatraProvider, so any other bound PaymentProvider throws
     * ClassCastException here.
     */
    private val jaltatraProvider: PaymentProvider by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra reads as 0, which matches none of the three flow constants.
        when (intent.getIntExtra("requestCode", 0)) {
            JaltatraProvider.PROCESS_CHECKOUT ->
                (jaltatraProvider as JaltatraProvider).startPaymentFlow(this)
            JaltatraProvider.PROCESS_REFUND ->
                (jaltatraProvider as JaltatraProvider).startRefundFlow(this)
            JaltatraProvider.PROCESS_TAX_LIST ->
                (jaltatraProvider as JaltatraProvider).startTaxListFlow(this)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // These codes are the ones MPosInvocationManager passes to startActivityForResult, so the
        // result from each external command lands in its own branch.
        when (requestCode) {
            PROCESS_CHECKOUT_RESULT ->
                (jaltatraProvider as JaltatraProvider).processPaymentResult(
                    resultCode,
                    data
                )
            PROCESS_REFUND_RESULT ->
                (jaltatraProvider as JaltatraProvider).processRefundResult(
                    resultCode,
                    data,
                )
            PROCESS_TAX_LIST_RESULT ->
                (jaltatraProvider as JaltatraProvider).processTaxListResult(
                    resultCode,
                    data,
                )
        }

        // This runs for every result, including unrecognised request codes, so the activity closes
        // once the external app replies.
        finish()
    }

    companion object {
        const val PROCESS_CHECKOUT_RESULT = 5499
        const val PROCESS_REFUND_RESULT = 5498
        const val PROCESS_TAX_LIST_RESULT = 5497
    }
}
