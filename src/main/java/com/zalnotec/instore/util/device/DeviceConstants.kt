/*
 * Holds the error message DefaultDevice returns for elevated commands.
 */
package com.zalnotec.instore.util.device

object DeviceConstants {
    const val NOT_IMPLEMENTED = "Not Implemented"
}
