/*
 * Serializable data class that carries an error as text together with its stack trace.
 */
package com.zalnotec.instore.message

import kotlinx.serialization.Serializable

@Serializable
internal data class PluginErrorMessage(
    val error: String,
    val stackTrace: String
)
