/*
 * Serializable set of commands the LED plugin accepts from its host.
 */
package com.zalnotec.instore.ledcontroller

import kotlinx.serialization.Serializable

@Serializable
enum class Action {
  INITIALIZE,
  PLAY_ANIMATION,
  CLEAR
}
