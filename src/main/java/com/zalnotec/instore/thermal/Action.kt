/*
 * Serializable set of actions the thermal plugin accepts, holding only sensor reads.
 */
package com.zalnotec.instore.thermal

import kotlinx.serialization.Serializable

@Serializable
enum class Action {
    READ_SENSORS,
}
