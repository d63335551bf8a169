/*
 * Serializable set of payment processor choices, parsed from text regardless of letter case.
 */
package com.zalnotec.instore.payments.model

import kotlinx.serialization.Serializable

@Serializable
enum class PaymentProcessors {
    DEFAULT,
    SUMUP,
    BROADPOS,
    JALTATRA,
    POSITIVE;

    companion object {
        fun fromString(value: String): PaymentProcessors {
            // Unknown names make valueOf throw IllegalArgumentException.
            return valueOf(value.uppercase())

        }
    }
}
