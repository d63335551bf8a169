/*
 * Gives the receipt printer plugin its name, which also serves as its log tag.
 */
package com.zalnotec.instore.receiptprinter

import com.zalnotec.instore.PluginConfig

object Config : PluginConfig {
    override val NAME = "ReceiptPrinter"
    override val TAG = NAME
}
