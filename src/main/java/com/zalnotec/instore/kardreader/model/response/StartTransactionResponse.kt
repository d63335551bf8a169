/*
 * Serializable result of starting a transaction, with a required dip flag and an optional nfc
 * flag.
 */
package com.zalnotec.instore.kardreader.model.response

import kotlinx.serialization.Serializable

@Serializable
data class StartTransactionResponse(
    val dip: Boolean,
    val nfc: Boolean?,
)
