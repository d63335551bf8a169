/*
 * Koin module that supplies the receipt printer strategy to the app.
 */
package com.zalnotec.instore.receiptprinter

import org.koin.dsl.module

val receiptPrinterModule = module {
    // Koin builds this once and reuses it, taking whatever strategy
    // ReceiptPrinterStrategyImpl().get() returns.
    single<ReceiptPrinterStrategy> { ReceiptPrinterStrategyImpl().get() }
}
