/*
 * Serializable set of interface values, parsed from text by name.
 */
package com.zalnotec.instore.ledcontroller.model

import java.util.Locale

import kotlinx.serialization.Serializable

@Serializable
enum class Interface {
    SWIPE,
    DIP,
    ALL;

    companion object {
        fun from(str: String): Interface {
            // Locale.ROOT keeps upper-casing the same under any default locale, and unknown names
            // throw.
            return Interface.valueOf(str.toUpperCase(Locale.ROOT))
        }
    }
}
