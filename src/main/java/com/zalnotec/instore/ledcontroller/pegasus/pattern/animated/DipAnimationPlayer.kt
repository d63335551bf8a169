package com.zalnotec.instore.ledcontroller.pegasus.pattern.animated

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

/**
 * The animations play at 5 frames per second
 */
abstract class DipAnimationPlayer : AbsAnimationPlayer() {
    /**
     * Overrides the zero default from AbsAnimationPlayer: 1000 ms / 200 ms = 5 frames per second.
     */
    override val delay: Duration = 200.milliseconds
}
