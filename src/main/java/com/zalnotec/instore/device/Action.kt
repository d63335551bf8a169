/*
 * Declares the single serializable action the device plugin answers.
 */
package com.zalnotec.instore.device

import kotlinx.serialization.Serializable

@Serializable
enum class Action {
    GET_DEVICE_INFO
}
