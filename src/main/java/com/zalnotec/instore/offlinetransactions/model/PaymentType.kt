/*
 * Names the two payment kinds, cash and card, as fixed constants.
 */
package com.zalnotec.instore.offlinetransactions.model

enum class PaymentType {
    CASH,
    CARD
}
