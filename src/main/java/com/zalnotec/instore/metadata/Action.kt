/*
 * Serializable enum with two values, SET_SESSION_ID and SET_WEBAPP_METADATA, which
 * kotlinx.serialization encodes by name by default.
 */
package com.zalnotec.instore.metadata

import kotlinx.serialization.Serializable

@Serializable
enum class Action {
    SET_SESSION_ID,
    SET_WEBAPP_METADATA
}
