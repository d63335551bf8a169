/*
 * Serializable set of animation names, with a lookup that turns text into a value.
 */
package com.zalnotec.instore.ledcontroller.model

import java.util.Locale

import kotlinx.serialization.Serializable

@Serializable
enum class Animation {
    DIP,
    DIP_ERROR,
    DIP_END_SCREEN,
    SWIPE,
    SWIPE_ERROR,
    END_SCREEN;

    companion object {
        fun from(str: String): Animation {
            // Matching ignores case, and an unknown name throws IllegalArgumentException.
            return Animation.valueOf(str.toUpperCase(Locale.ROOT))
        }
    }
}
