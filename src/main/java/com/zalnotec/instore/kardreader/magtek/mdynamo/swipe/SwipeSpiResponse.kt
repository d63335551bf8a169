/*
 * Results the SPI decoder returns: more bytes to request, a decoded swipe, or an accepted status
 * reply.
 */
package com.zalnotec.instore.kardreader.magtek.mdynamo.swipe

import com.zalnotec.instore.kardreader.model.common.CardSwipeResponse

sealed class SwipeSpiResponse {
    data class SpiRequestData(val bytesToRequest: Int) : SwipeSpiResponse()
    data class CardSwipe(val cardSwipe: CardSwipeResponse.Magtek) : SwipeSpiResponse()
    object SpiStatusRequestData : SwipeSpiResponse()
}
