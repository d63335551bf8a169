/*
 * Serializable message with a generic action, a success flag, and an optional string payload and
 * callback id.
 */
package com.zalnotec.instore.message

import kotlinx.serialization.Serializable

@Serializable
data class NativeMessage<Action>(
        val action: Action,
        val success: Boolean,
        val data: String?,
        val callbackUid: String?
)
