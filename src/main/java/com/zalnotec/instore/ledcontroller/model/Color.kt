/*
 * Serializable RGB color made of three integer channels.
 */
package com.zalnotec.instore.ledcontroller.model

import kotlinx.serialization.Serializable

@Serializable
data class Color(
    val red: Int,
    val green: Int,
    val blue: Int
) {
    companion object {
        /**
         * Returns a color with every channel at zero.
         */
        fun nothing(): Color {
            return Color(0, 0, 0)
        }
    }
}
