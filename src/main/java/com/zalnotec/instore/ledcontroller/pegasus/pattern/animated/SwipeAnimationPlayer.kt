/*
 * Base for swipe players that fixes a 100 ms delay, leaving subclasses to supply the asset file.
 */
package com.zalnotec.instore.ledcontroller.pegasus.pattern.animated

import kotlin.time.Duration.Companion.milliseconds

abstract class SwipeAnimationPlayer : AbsAnimationPlayer() {
    override val delay = 100.milliseconds
}
