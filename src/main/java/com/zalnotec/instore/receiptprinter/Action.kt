/*
 * Serializable list of the receipt print jobs that can be requested.
 */
package com.zalnotec.instore.receiptprinter

import kotlinx.serialization.Serializable

@Serializable
enum class Action {
    PRINT_CARD_SALE,
    PRINT_CASH_SALE,
    PRINT_REFUND,
    PRINT_BATCH_REPORTING
}
