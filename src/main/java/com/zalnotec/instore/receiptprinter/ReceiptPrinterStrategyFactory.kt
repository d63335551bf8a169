/*
 * Produces a ReceiptPrinterStrategy; as a KoinComponent, implementations can resolve Koin
 * dependencies.
 */
package com.zalnotec.instore.receiptprinter

import org.koin.core.component.KoinComponent

interface ReceiptPrinterStrategyFactory: KoinComponent {
    fun get(): ReceiptPrinterStrategy
}
