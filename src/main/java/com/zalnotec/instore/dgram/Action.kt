/*
 * A serializable enum naming four actions, so values can be encoded by name.
 */
package com.zalnotec.instore.dgram

import kotlinx.serialization.Serializable

@Serializable
enum class Action {
    OPEN, LISTEN, SEND, CLOSE
}
