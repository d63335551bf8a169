/*
 * JSON payload of a SEND action, holding the extra message and the send kind.
 */
package com.zalnotec.instore.broadcast.model

import kotlinx.serialization.Serializable

@Serializable
data class SendArgs(
    val message: String,
    val action: SendActions
)
