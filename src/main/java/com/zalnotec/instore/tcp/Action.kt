/*
 * Lists the four socket operations a caller can request, as a serializable enum.
 */
package com.zalnotec.instore.tcp

import kotlinx.serialization.Serializable

@Serializable
enum class Action {
    OPEN,
    LISTEN,
    SEND,
    CLOSE
}
