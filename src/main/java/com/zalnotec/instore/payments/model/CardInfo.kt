package com.zalnotec.instore.payments.model

import kotlinx.serialization.Serializable

/**
 * Card info for recognizing card.
 */

@Serializable
data class CardInfo(
        var last4Digits: String? = null,
        var type: String? = null
)
