/*
 * Dip player that only swaps in the dip_purple.csv asset.
 */
package com.zalnotec.instore.ledcontroller.pegasus.pattern.animated

class ReadDipAnimationPlayer : DipAnimationPlayer() {
    override val assetFile = "dip_purple.csv"
}
