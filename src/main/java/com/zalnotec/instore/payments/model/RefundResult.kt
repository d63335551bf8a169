/*
 * Serializable refund outcome; resultCode and authCode are both required, non-null strings.
 */
package com.zalnotec.instore.payments.model

import kotlinx.serialization.Serializable

@Serializable
data class RefundResult(
    val resultCode: String,
    val authCode: String,
)
