/*
 * Holds one MAC address string as a kotlinx-serializable argument object.
 */
package com.zalnotec.instore.bluetoothserial.model

import kotlinx.serialization.Serializable

@Serializable
data class ConnectArgs(val macAddress: String)
