/*
 * Serializable action names that the broadcast plugin dispatches on in handleAction.
 */
package com.zalnotec.instore.broadcast

import kotlinx.serialization.Serializable

@Serializable
enum class Action {
    SEND,
    RECEIVE
}
