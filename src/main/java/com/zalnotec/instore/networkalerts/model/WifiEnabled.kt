/*
 * Serializable payload stating whether Wi-Fi is currently enabled.
 */
package com.zalnotec.instore.networkalerts.model

import kotlinx.serialization.Serializable

@Serializable
data class WifiEnabled(
    val enabled: Boolean
)
