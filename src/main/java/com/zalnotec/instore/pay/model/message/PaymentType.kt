/*
 * Serializable enum with two payment types, cash and credit.
 */
package com.zalnotec.instore.pay.model.message

import kotlinx.serialization.Serializable

@Serializable
enum class PaymentType {
    CASH,
    CREDIT;

    /**
     * Lowercases the constant name, so CREDIT gives "credit".
     */
    fun getName(): String {
        return name.lowercase()
    }
}
