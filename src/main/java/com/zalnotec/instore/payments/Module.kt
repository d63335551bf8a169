package com.zalnotec.instore.payments

import com.zalnotec.instore.payments.model.PaymentProcessors
import org.koin.dsl.module

val paymentsModule = module {
    // Koin builds a single only once, so the processor given at first lookup fixes the provider
    // until Payments reloads this module for a SETUP with another processor.
    single<PaymentProvider> { (processor: PaymentProcessors) ->
        getPaymentProvider(
            processor
        )
    }
}
