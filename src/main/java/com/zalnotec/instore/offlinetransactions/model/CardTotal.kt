/*
 * A kotlinx-serializable holder for a single integer total.
 */
package com.zalnotec.instore.offlinetransactions.model

import kotlinx.serialization.Serializable

@Serializable
data class CardTotal(val total: Int)
