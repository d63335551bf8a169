/*
 * Commands and callback kinds exchanged by the network alerts plugin.
 */
package com.zalnotec.instore.networkalerts

import kotlinx.serialization.Serializable

@Serializable
enum class Action {
    GET_WIFI_ENABLED,
    WIFI_ENABLED_TOGGLE_CALLBACK,
    RSSI_UPDATED_CALLBACK,
}
