/*
 * Lists the system actions a message can name, serializable so it can be decoded from message
 * data.
 */
package com.zalnotec.instore.system

import kotlinx.serialization.Serializable

@Serializable
enum class Action {
    INSTALL_APK,
    RESTART_APPLICATION,
    RESTART_DEVICE,
    SHUTDOWN_DEVICE,
    ON_SHUTDOWN,
    ENABLE_CHARGING
}
