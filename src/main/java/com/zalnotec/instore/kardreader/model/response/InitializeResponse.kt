/*
 * Serializable result of initialization, telling the caller whether a reboot is required.
 */
package com.zalnotec.instore.kardreader.model.response

import kotlinx.serialization.Serializable

@Serializable
data class InitializeResponse(
    val rebootRequired: Boolean
)
