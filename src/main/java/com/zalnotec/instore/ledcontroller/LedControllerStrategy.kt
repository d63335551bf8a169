/*
 * Contract for LED back-ends; animation and clear suspend and may throw PaxIccException, which
 * LedController catches and logs.
 */
package com.zalnotec.instore.ledcontroller

import com.zalnotec.instore.ledcontroller.model.Animation
import com.pax.poslink.exceptions.PaxIccException

interface LedControllerStrategy {
  @Throws(PaxIccException::class)
  suspend fun playAnimation(animation: Animation)

  @Throws(PaxIccException::class)
  suspend fun clear()

  fun initialize()
  fun cleanUp()
}
