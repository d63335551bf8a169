/*
 * Send kinds for SendArgs; fromString uppercases its input, so "discovery" maps to DISCOVERY.
 */
package com.zalnotec.instore.broadcast.model

import kotlinx.serialization.Serializable

@Serializable
enum class SendActions {
    DISCOVERY;

    companion object {
        fun fromString(value: String): SendActions {
            return valueOf(value.uppercase())
        }
    }
}
