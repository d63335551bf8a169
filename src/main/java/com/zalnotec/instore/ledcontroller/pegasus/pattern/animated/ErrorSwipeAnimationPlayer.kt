/*
 * Swipe player that only swaps in the swipe_red.csv asset.
 */
package com.zalnotec.instore.ledcontroller.pegasus.pattern.animated

class ErrorSwipeAnimationPlayer : SwipeAnimationPlayer() {
    override val assetFile = "swipe_red.csv"
}
