/*
 * Hosts the SDK screens that the SumUp provider starts. The launching Intent's requestCode extra
 * picks the auth, checkout or settings flow, and the provider starts that flow with this activity.
 * The result comes back through onActivityResult to the matching process method, after which the
 * activity finishes.
 */
package com.zalnotec.instore.payments.providers.sumup

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.zalnotec.instore.payments.PaymentProvider
import org.koin.android.ext.android.inject

internal class SumupHandler : AppCompatActivity() {

    /**
     * Resolved through Koin and cast to SumupProvider at each use, so the binding must be that
     * class or the cast throws.
     */
    private val sumupProvider: PaymentProvider by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        when (intent.getIntExtra("requestCode", 0)) {
            SumupProvider.REQUEST_CODE_AUTH -> (sumupProvider as SumupProvider).startAuthFlow(this)
            SumupProvider.REQUEST_CODE_CHECKOUT -> (sumupProvider as SumupProvider).startPaymentFlow(this)
            SumupProvider.REQUEST_CODE_SETTINGS -> (sumupProvider as SumupProvider).startSettingsFlow(this)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            SumupProvider.REQUEST_CODE_AUTH -> (sumupProvider as SumupProvider).processAuthResult(resultCode, data)
            SumupProvider.REQUEST_CODE_CHECKOUT -> (sumupProvider as SumupProvider).processPaymentResult(resultCode, data)
            SumupProvider.REQUEST_CODE_SETTINGS -> (sumupProvider as SumupProvider).processSettingsResult()
        }
        // Runs after every result, including request codes that match none of the three flows.
        finish()
    }

}
