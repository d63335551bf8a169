package com.zalnotec.instore.battery

import kotlinx.serialization.Serializable

/**
 * Actions handled by the [Battery] plugin
 */
@Serializable
enum class Action {
    /**
     * Starts monitoring; status changes are reported back under this action.
     */
    REGISTER_BATTERY_STATUS,
}
