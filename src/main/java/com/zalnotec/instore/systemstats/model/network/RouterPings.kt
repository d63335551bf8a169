/*
 * Serializable holder of float samples, built by parsing comma-separated text in fromRaw.
 */
package com.zalnotec.instore.systemstats.model.network

import kotlinx.serialization.Serializable

@Serializable
data class RouterPings(
    val routerPings: Array<Float>,
) {
    companion object {
        /**
         * Tokens that don't parse as floats are dropped silently, so "1.5,x,2" yields [1.5, 2.0]
         * and an empty string yields an empty array.
         */
        fun fromRaw(raw: String): RouterPings {
            return RouterPings(
                raw.split(",").mapNotNull { it.toFloatOrNull() }.toTypedArray()
            )
        }
    }
}
