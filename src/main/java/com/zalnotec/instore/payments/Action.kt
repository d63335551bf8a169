/*
 * Serializable set of payment operations, from setup through checkout and refund cancellation.
 */
package com.zalnotec.instore.payments

import kotlinx.serialization.Serializable

@Serializable
enum class Action {
    SETUP, AUTHENTICATE, SETTINGS,
    CHECKOUT, CANCEL_CHECKOUT,
    REFUND, CANCEL_REFUND
}
