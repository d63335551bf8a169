/*
 * Defines the commands sent to the LED controller: show one colour on an interface, clear the
 * LEDs, or play an animation.
 */
package com.zalnotec.instore.ledcontroller.pegasus.serialport

import com.zalnotec.instore.ledcontroller.model.Color
import com.zalnotec.instore.ledcontroller.model.Interface
import com.zalnotec.instore.ledcontroller.pegasus.pattern.animated.AnimationPlayer

sealed class LedCommand {
    data class ShowColor(val color: Color, val iface: Interface) : LedCommand()
    object Clear : LedCommand()
    data class PlayAnimation(val animationPlayer: AnimationPlayer) : LedCommand()
}
