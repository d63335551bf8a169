/*
 * Card types mapped to byte codes.
 */
package com.zalnotec.instore.kardreader.model.common

/**
 * The codes combine 1 for stripe, 2 for contact chip and 4 for contactless, so 5 means stripe plus
 * contactless.
 */
enum class CardType(val cardType: Byte) {
    MAGNETIC_STRIPE(1),
    CONTACT_CHIP(2),
    MAGNETIC_STRIPE_AND_CONTACT_CHIP(3),
    CONTACTLESS_CHIP(4),
    MAGNETIC_STRIPE_AND_CONTACTLESS_CHIP(5),
    CONTACT_CHIP_AND_CONTACTLESS_CHIP(6),
    MAGNETIC_STRIPE_AND_CONTACT_CHIP_AND_CONTACTLESS_CHIP(7);

    companion object {
        /**
         * Returns null for unmatched codes such as 0 or 8.
         */
        fun getByValue(value: Byte) = CardType.entries.find { it.cardType == value }
    }
}
