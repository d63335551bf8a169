/*
 * Serializable argument object that carries a single animation value.
 */
package com.zalnotec.instore.ledcontroller.model

import kotlinx.serialization.Serializable

@Serializable
data class PlayAnimationArgs(
    val animation: Animation
)
