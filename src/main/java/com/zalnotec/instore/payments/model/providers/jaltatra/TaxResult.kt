/*
 * Serializable pairing of a tax id with its label.
 */
package com.zalnotec.instore.payments.model.providers.jaltatra

import kotlinx.serialization.Serializable

@Serializable
data class TaxResult(
    val id: String,
    val label: String,
)
