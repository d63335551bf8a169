/*
 * Serializable enum of the two operations the Prop plugin handles: read or write.
 */
package com.zalnotec.instore.prop

import kotlinx.serialization.Serializable

@Serializable
enum class Action {
    GET, SET
}
