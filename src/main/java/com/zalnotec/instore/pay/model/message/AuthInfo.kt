/*
 * A serializable message type that carries exactly one JWT string, with no other fields.
 */
package com.zalnotec.instore.pay.model.message

import kotlinx.serialization.Serializable

@Serializable
data class AuthInfo(
    val jwt: String
)
