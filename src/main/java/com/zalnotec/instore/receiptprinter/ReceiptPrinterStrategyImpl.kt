/*
 * Picks a receipt printer per device: an A920 gets a PAX printer wired to the injected context and
 * dispatchers, while any other device gets a NullReceiptPrinter.
 */
package com.zalnotec.instore.receiptprinter

import android.content.Context
import android.view.LayoutInflater
import com.zalnotec.instore.receiptprinter.pax.PaxReceiptPrinter
import com.zalnotec.instore.util.coroutines.IDispatchers
import com.zalnotec.instore.util.device.A920
import com.zalnotec.instore.util.device.DeviceDetails
import com.zalnotec.instore.util.io.pos.pax.POSLink
import kotlinx.coroutines.CoroutineDispatcher
import org.koin.core.component.inject

internal class ReceiptPrinterStrategyImpl : ReceiptPrinterStrategyFactory {
    /**
     * Koin resolves these lazily on first access, so a missing binding fails inside get().
     */
    private val context: Context by inject()
    private val dispatchers: IDispatchers<CoroutineDispatcher> by inject()
    private val device: DeviceDetails by inject()

    /**
     * Builds a new strategy object on every call.
     */
    override fun get(): ReceiptPrinterStrategy {
        // This is a type check, so subclasses of A920 also get PAX.
        return if (device is A920) {
            PaxReceiptPrinter(
                context = context,
                layoutInflater = LayoutInflater.from(context),
                posLink = POSLink.getInstance(context, dispatchers)
            )
        } else {
            NullReceiptPrinter()
        }
    }
}
