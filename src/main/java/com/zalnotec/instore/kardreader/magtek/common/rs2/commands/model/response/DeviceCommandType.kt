/*
 * Maps the text codes "0" and "1" to command types; byValue returns null for any other string,
 * including empty.
 */
package com.zalnotec.instore.kardreader.magtek.common.rs2.commands.model.response

import kotlinx.serialization.Serializable

@Serializable
enum class DeviceCommandType(val value: String) {
    NORMAL("0"),
    EXTENDED("1");

    companion object {
        fun byValue(value: String): DeviceCommandType? {
            return values().firstOrNull { it.value == value }
        }
    }
}
