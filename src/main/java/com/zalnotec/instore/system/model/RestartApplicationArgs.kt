package com.zalnotec.instore.system.model

import kotlinx.serialization.Serializable

/**
 * Arguments for restarting the application.
 * @param delayMs Delay in milliseconds before the app restarts, or null if not given.
 */
@Serializable
data class RestartApplicationArgs(
    val delayMs: Int? = null
)
