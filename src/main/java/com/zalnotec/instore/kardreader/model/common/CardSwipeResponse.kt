/*
 * Models a card swipe result from one of two reader types as a sealed, serializable hierarchy.
 * Every variant exposes the same card-identifying fields and a payload_type tag taken from
 * PayloadType, while device-specific data lives only on the subclass.
 */
package com.zalnotec.instore.kardreader.model.common

import kotlinx.serialization.Serializable

/**
 * As a sealed class, kotlinx.serialization encodes each variant polymorphically, with a
 * discriminator naming the concrete subclass.
 */
@Serializable
sealed class CardSwipeResponse {
    abstract val name: String
    abstract val iin: String
    abstract val last_four: String
    abstract val ksn: String
    abstract val payload_type: String

    /**
     * Carries both raw tracks plus magneprint data and status.
     */
    @Serializable
    data class Magtek(
        override val name: String,
        override val iin: String,
        override val last_four: String,
        val exp_date: String,
        val service_code: String,
        val chip_enabled: Boolean,
        override val ksn: String,
        val device_sn: String,
        val magneprint: String,
        val magneprint_status: String,
        val track1: String,
        val track2: String,
    ) : CardSwipeResponse() {
        // Serialized, but not part of equals/hashCode/copy
        override val payload_type: String = PayloadType.MAGTEK.type

        /**
         * Empty, so extension functions can be declared on it and called through the class name.
         */
        companion object

    }

    /**
     * Carries only encrypted track 2, with no raw track or magneprint fields.
     */
    @Serializable
    data class Pax(
        override val name: String,
        override val iin: String,
        override val last_four: String,
        override val ksn: String,
        val exp_date: String,
        val service_code: String,
        val encrypted_track2: String,
    ) : CardSwipeResponse() {
        // Serialized, but not part of equals/hashCode/copy
        override val payload_type: String = PayloadType.PAX.type

        companion object
    }

    companion object
}
