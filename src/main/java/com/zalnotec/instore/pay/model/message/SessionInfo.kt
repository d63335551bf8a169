/*
 * Serializable payload carrying one session identifier, handled by kotlinx.serialization.
 */
package com.zalnotec.instore.pay.model.message

import kotlinx.serialization.Serializable

@Serializable
data class SessionInfo(
    val sessionId: String
)
