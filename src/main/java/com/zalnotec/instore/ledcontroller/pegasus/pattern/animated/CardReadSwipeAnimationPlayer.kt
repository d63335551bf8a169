/*
 * Swipe animation whose frames come from the swipe_purple.csv asset.
 */
package com.zalnotec.instore.ledcontroller.pegasus.pattern.animated

class CardReadSwipeAnimationPlayer : SwipeAnimationPlayer() {
    override val assetFile = "swipe_purple.csv"
}
