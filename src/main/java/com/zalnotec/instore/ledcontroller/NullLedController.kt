/*
 * Strategy whose methods all do nothing and return at once, leaving the light untouched.
 */
package com.zalnotec.instore.ledcontroller

import com.zalnotec.instore.ledcontroller.model.Animation

internal class NullLedController : LedControllerStrategy {
  override fun initialize() = Unit

  override suspend fun playAnimation(animation: Animation) = Unit

  override suspend fun clear() = Unit

  override fun cleanUp() = Unit
}
