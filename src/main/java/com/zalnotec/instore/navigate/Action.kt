/*
 * Serializable enum of actions the Navigate plugin handles, holding one constant.
 */
package com.zalnotec.instore.navigate

import kotlinx.serialization.Serializable

@Serializable
enum class Action {
    TO_WIFI_SETTINGS
}
