/*
 * Serializable message pairing a generic action with an optional string payload and an optional
 * callback id.
 */
package com.zalnotec.instore.message

import kotlinx.serialization.Serializable

@Serializable
data class JavascriptMessage<Action>(
        val action: Action,
        val data: String?,
        val callbackUid: String?
)
