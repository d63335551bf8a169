/*
 * Dip player that only swaps in the dip_red.csv asset.
 */
package com.zalnotec.instore.ledcontroller.pegasus.pattern.animated

class ErrorDipAnimationPlayer : DipAnimationPlayer() {
    override val assetFile = "dip_red.csv"
}
