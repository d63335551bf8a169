package com.zalnotec.instore.kardreader.magtek.mdynamo.swipe

import com.zalnotec.instore.kardreader.magtek.common.MTSCRAWrapper
import com.zalnotec.instore.kardreader.model.common.CardSwipeResponse

/**
 * The swipe head behind the reader's SPI port: when the reader says SPI data is waiting, its
 * status is asked, then the frame is clocked out in the sizes the decoder asks for, and a complete
 * card frame is reported.
 */
class SwipeSpiInterface(
    private val magTek: MTSCRAWrapper,
    private val listener: SwipeSpiListener,
) {
    interface SwipeSpiListener {
        fun onCardDataReceived(data: CardSwipeResponse.Magtek)
        fun onDebugInfo(data: String)
    }

    private val decoder = SpiPacketStreamDecoder()

    fun processDeviceExtendedResponse(reader: MTSCRAWrapper = magTek, dataBytes: ByteArray) {
        if (dataBytes.isSPIDataNotification()) {
            listener.onDebugInfo("SPI data waiting")
            decoder.setStatusPending()
            reader.requestSpiStatus()
            return
        }
        for (response in decoder.process(dataBytes)) {
            when (response) {
                is SwipeSpiResponse.SpiStatusRequestData -> request(reader, FRAME_HEADER_BYTES)
                is SwipeSpiResponse.SpiRequestData -> request(reader, response.bytesToRequest)
                is SwipeSpiResponse.CardSwipe -> listener.onCardDataReceived(response.cardSwipe)
            }
        }
    }

    private fun request(reader: MTSCRAWrapper, bytes: Int) {
        listener.onDebugInfo("Requesting $bytes SPI bytes")
        decoder.setDataRequestPending()
        reader.sendSpiData(bytes)
    }

    companion object {
        /** The frame marker and its two length bytes. */
        private const val FRAME_HEADER_BYTES = 3
    }
}
