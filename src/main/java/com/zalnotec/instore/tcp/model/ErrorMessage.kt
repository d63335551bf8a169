/*
 * Serializable holder for an error text plus a callback id that may be null.
 */
package com.zalnotec.instore.tcp.model

import kotlinx.serialization.Serializable

@Serializable
data class ErrorMessage(
    val callbackUid: String?,
    val message: String
)
