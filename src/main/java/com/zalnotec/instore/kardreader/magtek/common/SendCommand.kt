/*
 * Bundles a string-to-Int send function with an Int responseMessage value.
 */
package com.zalnotec.instore.kardreader.magtek.common

public data class SendCommand(
    val sendCommand: (String) -> Int,
    val responseMessage: Int,
)
