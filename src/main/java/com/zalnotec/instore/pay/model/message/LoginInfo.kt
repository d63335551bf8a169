/*
 * A serializable message type that carries four required strings: software ID, business UID, API
 * key and API secret.
 */
package com.zalnotec.instore.pay.model.message

import kotlinx.serialization.Serializable

@Serializable
data class LoginInfo(
    val softwareId: String,
    val businessUid: String,
    val apiKey: String,
    val apiSecret: String
)
