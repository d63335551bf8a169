/*
 * Reassembles card swipe data that arrives over the reader's SPI channel in pieces, one reply
 * packet at a time. The caller sets setStatusPending or setDataRequestPending before passing the
 * matching reply to process; each flag is cleared by the first packet it handles, and the status
 * flag takes priority if both are set. Payload bytes collect in spiDataReceived until a 0x01
 * marker and its length are found, then move into spiHeadData. Each step answers with how many
 * more bytes to request, or with a parsed CardSwipe once the whole record is in, after which the
 * length and buffer reset.
 */
package com.zalnotec.instore.kardreader.magtek.mdynamo.swipe

import com.zalnotec.instore.kardreader.model.common.CardSwipeResponse
import com.magtek.mobile.android.mtlib.IMTCardData
import com.magtek.mobile.android.mtlib.MTASCCardData

class SpiPacketStreamDecoder {
    private var spiDataReceived: ByteArray? = null
    private var spiDataRequestPending = false

    private var spiHeadData: ByteArray? = null
    private var spiHeadDataLength: Int = 0 //ushort

    private var spiStatusPending = false

    fun setStatusPending() {
        spiStatusPending = true
    }

    fun setDataRequestPending() {
        spiDataRequestPending = true
    }

    fun process(dataBytes: ByteArray): List<SwipeSpiResponse> = when {
        spiStatusPending -> listOfNotNull(processSPIStatus(dataBytes))
        spiDataRequestPending -> processSPIData(dataBytes)
        else -> emptyList()
    }

    private fun processSPIStatus(dataBytes: ByteArray): SwipeSpiResponse? {
        spiStatusPending = false
        // Replies shorter than five bytes or without 5 at index 4 yield no response.
        if (dataBytes.size < 5) return null

        if (dataBytes[4] != 5.toByte()) return null

        return SwipeSpiResponse.SpiStatusRequestData
    }

    private fun processSPIData(dataBytes: ByteArray): List<SwipeSpiResponse> {
        spiDataRequestPending = false
        // Only replies that start 00 00 and carry bytes past the first four are used; those four
        // bytes are stripped.
        val dataOffset = 4
        if (dataBytes.size < 2 ||
            dataBytes[0] != 0.toByte() ||
            dataBytes[1] != 0.toByte() ||
            dataBytes.size <= dataOffset
        ) {
            return emptyList()
        }

        val newLen = dataBytes.size - dataOffset

        // Appends the payload to any bytes kept from earlier packets.
        spiDataReceived = spiDataReceived?.let { oldData ->
            val oldLen = oldData.size
            ByteArray(oldLen + newLen).also {
                System.arraycopy(oldData, 0, it, 0, oldLen)
                System.arraycopy(dataBytes, dataOffset, it, oldLen, newLen)
            }
        } ?: ByteArray(newLen)
            .also { System.arraycopy(dataBytes, dataOffset, it, 0, newLen) }

        return processSPIDataReceived()
    }

    private fun processSPIDataReceived(): List<SwipeSpiResponse> {
        if (spiDataReceived == null) return emptyList()

        val responses = mutableListOf<SwipeSpiResponse>()
        // Once a record length is known, every buffered byte belongs to that record.
        if (spiHeadDataLength > 0) {
            processSPIHeadData(spiDataReceived)?.let { responses.add(it) }
            spiDataReceived = null
        } else {
            var i = 0
            val length = spiDataReceived!!.size
            while (i < length) {
                // 0xFF bytes are skipped, and any other byte besides 0x01 is passed over by the
                // i++ below.
                if (spiDataReceived!![i] == 0xFF.toByte()) {
                    i++; continue
                }
                if (spiDataReceived!![i] == 0x01.toByte()) {
                    i++
                    // if not enough data for the length bytes, try again next round
                    if (i + 1 >= spiDataReceived!!.size) { i++; continue }

                    // The length is 12 bits, the low nibble of the first byte then the second
                    // byte: 01 0F 40 gives 0xF40 = 3904.
                    spiHeadDataLength = ((spiDataReceived!![i++].toInt() and 0x000F) shl 8) +
                            (spiDataReceived!![i++].toInt() and 0x00FF).toInt()

                    val newLen = spiDataReceived!!.size - i
                    // Bytes after the length field start the record; with none left,
                    // processSPIHeadData(null) still reports the full length to request.
                    if (newLen > 0) {
                        val tempData = ByteArray(newLen)
                        System.arraycopy(spiDataReceived!!, i, tempData, 0, newLen)
                        spiDataReceived = null
                        processSPIHeadData(tempData)?.let { responses.add(it) }
                        break
                    } else {
                        spiDataReceived = null
                        processSPIHeadData(null)?.let { responses.add(it) }
                    }
                }
                i++
            }
        }

        return responses
    }

    private fun processSPIHeadData(newData: ByteArray?): SwipeSpiResponse? {
        if (newData != null) {
            val newLen = newData.size
            spiHeadData = spiHeadData?.let { oldData ->
                val oldLen = oldData.size
                ByteArray(oldLen + newLen).also {
                    System.arraycopy(oldData, 0, it, 0, oldLen)
                    System.arraycopy(newData, 0, it, oldLen, newLen)
                }
            } ?: ByteArray(newLen).also { System.arraycopy(newData, 0, it, 0, newLen) }
        }

        if (spiHeadDataLength <= 0) return null

        // With length 64 and 40 bytes buffered, SpiRequestData(24) is returned.
        var bytesToRequest = spiHeadDataLength
        spiHeadData?.let { bytesToRequest -= it.size }

        if (bytesToRequest > 0) {
            return SwipeSpiResponse.SpiRequestData(bytesToRequest)
        } else {
            spiHeadData?.let {
                val dataLen = it.size
                if (dataLen > 1) {
                    // Only records whose first byte is 2 are parsed; the bytes after it go to
                    // MTASCCardData.
                    if (it[0] == 2.toByte()) {
                        val mtASCCardData = MTASCCardData()
                        val tempData = ByteArray(dataLen - 1)
                        System.arraycopy(it, 1, tempData, 0, dataLen - 1)
                        mtASCCardData.setData(tempData)
                        spiHeadData = null
                        spiHeadDataLength = 0
                        return SwipeSpiResponse.CardSwipe(createCardSwipeResponse(mtASCCardData))
                    }
                }
            }
            // Other complete records are dropped and the state reset for the next swipe.
            spiHeadData = null
            spiHeadDataLength = 0
        }
        return null
    }

    companion object {
        /**
         * Copies the card data fields into the response; chip_enabled is true when the service
         * code starts with 2 or 6.
         */
        fun createCardSwipeResponse(data: IMTCardData): CardSwipeResponse.Magtek {
            return with(data) {
                CardSwipeResponse.Magtek(
                    name = cardName,
                    iin = cardIIN,
                    last_four = cardLast4,
                    exp_date = cardExpDate,
                    service_code = cardServiceCode,
                    chip_enabled = cardServiceCode.let { it.startsWith("2") || it.startsWith("6") },
                    ksn = ksn,
                    device_sn = deviceSerial,
                    magneprint = magnePrint,
                    magneprint_status = magnePrintStatus,
                    track1 = track1,
                    track2 = track2,
                )
            }
        }
    }
}
