/*
 * Lists operations on a deferred group and a cancelled group; as a serializable enum, each
 * constant encodes by its name.
 */
package com.zalnotec.instore.offlinetransactions

import kotlinx.serialization.Serializable

@Serializable
enum class Action {
    INSERT_DEFERRED,
    GET_DEFERRED,
    GET_EARLIEST_DEFERRED,
    GET_ALL_DEFERRED,
    GET_CARD_TOTAL_DEFERRED,
    DELETE_DEFERRED,
    DELETE_EARLIEST_DEFERRED,
    CLEAR_DEFERRED,
    GET_CANCELLED,
    GET_ALL_CANCELLED,
    INSERT_CANCELLED,
    DELETE_CANCELLED,
    CLEAR_CANCELLED,
}
