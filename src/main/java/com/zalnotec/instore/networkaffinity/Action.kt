/*
 * Serializable command names for binding, toggling, querying and resetting network interfaces, and
 * for USB attach and detach.
 */
package com.zalnotec.instore.networkaffinity

import kotlinx.serialization.Serializable

@Serializable
enum class Action {

    BIND_ETHERNET,
    BIND_WIFI,
    BRING_INTERFACE_DOWN,
    BRING_INTERFACE_UP,
    GET_AVAILABLE_NETWORK_AFFINITY,
    GET_CURRENT_NETWORK_AFFINITY,
    RESET_ETHERNET,
    RESET_WIFI,
    USB_DEVICE_ATTACHED,
    USB_DEVICE_DETACHED;

}
