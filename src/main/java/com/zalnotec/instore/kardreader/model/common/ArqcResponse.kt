/*
 * Models the card data a reader returns as a sealed hierarchy with one subclass per reader family,
 * each sharing the common card fields and setting its own payload type.
 */
package com.zalnotec.instore.kardreader.model.common

import kotlinx.serialization.Serializable

/**
 * Being sealed and serializable lets kotlinx serialization encode and decode either subclass
 * through this base type.
 */
@Serializable
sealed class ArqcResponse {

    abstract val name: String
    abstract val iin: String
    abstract val last_four: String
    abstract val payload_type: String
    abstract val ksn: String

    /**
     * Response used by the Magtek readers
     */
    @Serializable
    data class Magtek(
        override val name: String,
        override val iin: String,
        override val last_four: String,
        val exp_date: String,
        val service_code: String,
        val chip_enabled: Boolean,
        val card_type: String,
        val encryption_type: String,
        val emv_sred: String,
        override val ksn: String,
        val num_padding: String
    ) : ArqcResponse() {
        /**
         * Set from the PayloadType entry instead of the constructor, so callers don't choose it.
         */
        override val payload_type: String = PayloadType.MAGTEK.type
    }

    /**
     * Response used by the Pax readers
     */
    @Serializable
    data class Pax(
        override val name: String,
        override val iin: String,
        override val last_four: String,
        override val ksn: String,
        val exp_date: String,
        val service_code: String,
        val encrypted_tlv: String,
        val unencrypted_tlv: String
    ) : ArqcResponse() {
        /**
         * Set the same way as in Magtek, from the PAX entry.
         */
        override val payload_type: String = PayloadType.PAX.type
    }
}
