package com.zalnotec.instore.payments.providers.sumup

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.zalnotec.instore.payments.PaymentProvider
import org.koin.android.ext.android.inject

internal class SumupHandler : AppCompatActivity() {

    private val sumupProvider: PaymentProvider by inject()

    // Request codes: 3000 = auth, 3001 = checkout, 3002 = settings
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any other code, including the default 0, starts no flow, and the activity stays open.
        val requestCode = intent.getIntExtra("requestCode", 0)
        when (requestCode) {
            // Throws ClassCastException if the injected provider is not a SumupProvider.
            3000 -> (sumupProvider as SumupProvider).startAuthFlow(this)
            3001 -> (sumupProvider as SumupProvider).startPaymentFlow(this)
            3002 -> (sumupProvider as SumupProvider).startSettingsFlow(this)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            3000 -> (sumupProvider as SumupProvider).processAuthResult(resultCode, data)
            3001 -> (sumupProvider as SumupProvider).processPaymentResult(resultCode, data)
            3002 -> (sumupProvider as SumupProvider).processSettingsResult()
        }
        // Closes the handler after every result, whatever the request code.
        finish()
    }

}
