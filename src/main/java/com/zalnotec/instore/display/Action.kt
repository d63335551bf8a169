/*
 * Serializable set of display commands that Display.handleAction dispatches on.
 */
package com.zalnotec.instore.display

import kotlinx.serialization.Serializable

@Serializable
enum class Action {
    KEEP_AWAKE,
    ENTER_IMMERSIVE,
    SET_BRIGHTNESS,
    SET_REQUESTED_ORIENTATION
}
