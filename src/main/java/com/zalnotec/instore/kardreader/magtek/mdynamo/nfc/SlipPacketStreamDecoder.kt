/*
 * Turns the reader's UART byte stream into NfcUartResponse objects in three layers. The first
 * removes SLIP framing and escapes. The second keeps only type-2 packets and drops their three
 * header bytes. The third joins fragments by offset into one buffer, then maps the buffer by
 * command byte. All state is in instance fields, so partial frames carry over between
 * decodeSLIPBytes calls.
 */
package com.zalnotec.instore.kardreader.magtek.mdynamo.nfc

class SlipPacketStreamDecoder {

    companion object {
        private const val MAX_PACKET_SIZE = 4096
        private const val SLIP_PACKET_START_END: Byte = -64
        private const val SLIP_ESCAPE: Byte = -37
        private const val SLIP_ESCAPE_DB: Byte = -35
        private const val SLIP_ESCAPE_C0: Byte = -36

        /**
         * Expects the reassembled layout: type bytes, two total-length bytes, then the payload.
         * Only a first byte of 3 is accepted. Command bytes 0, 2, 3 and 4 select the subtype, and
         * any other command yields null.
         */
        private fun emvNotificationToNfcUartResponse(data: ByteArray): NfcUartResponse? {
            if (data.size <= 4) return null
            val type = data[0]
            if (type != (3).toByte()) return null // EMV Data
            val command = data[1]
            val emvDataLen = data.size - 4
            val emvData = ByteArray(emvDataLen)
            System.arraycopy(data, 4, emvData, 0, emvDataLen)
            var response: NfcUartResponse? = null

            if (command == 0.toByte()) {
                // Transaction status
                response = NfcUartResponse.TransactionStatus(emvData)
            } else if (command == 2.toByte()) {
                // User selection request
                response = NfcUartResponse.SelectionRequest(emvData)
            } else if (command == 3.toByte()) {
                // ARQC Received
                response = NfcUartResponse.ArqcReceived(emvData)
            } else if (command == 4.toByte()) {
                // Transaction Result
                response = NfcUartResponse.TransactionResult(emvData)
            }
            return response
        }
    }

    private var packet = ByteArray(MAX_PACKET_SIZE)
    private var packetSize = 0
    private var packetStarted = false
    private var lastByteIsEscape = false
    /**
     * Set by a delimiter and cleared by any other byte, so two delimiters in a row are treated as
     * one frame start.
     */
    private var lastByteIsPacketStart = false
    /**
     * Reassembly buffer for a notification split over packets. Null means none is in progress, and
     * emvDataLen sums the fragment lengths received so far.
     */
    private var emvData: ByteArray? = null
    private var emvDataLen = 0

    fun decodeSLIPBytes(slipBytes: ByteArray): List<NfcUartResponse> {
        val responses = arrayListOf<NfcUartResponse>()
        for (byteIndex in slipBytes.indices) {
            val emvData = decodeSLIPByte(slipBytes[byteIndex])
            if (emvData != null) responses.add(emvData)
        }
        return responses
    }

    private fun decodeSLIPByte(slipByte: Byte): NfcUartResponse? {
        if (slipByte == SLIP_PACKET_START_END) {
            val packet = decodeSLIPByteEnd()
            packet ?: return null
            return processWholeSLIPPacket(packet)
        } else {
            decodeSLIPByteOther(slipByte)
        }

        return null
    }

    /**
     * The first delimiter only opens a frame, and a delimiter right after another keeps it open.
     * The finally block empties the buffer and marks the delimiter on every path, including the
     * one that returns a copy.
     */
    private fun decodeSLIPByteEnd(): ByteArray? {
        try {
            if (!packetStarted) {
                packetStarted = true
                return null
            }
            if (lastByteIsPacketStart) {
                packetStarted = true
                return null
            }
            packetStarted = false
            if (packetSize <= 0) return null
            return packet.copyOfRange(0, packetSize)
        } finally {
            packetSize = 0
            lastByteIsPacketStart = true
        }
    }

    private fun decodeSLIPByteOther(slipByte: Byte) {
        lastByteIsPacketStart = false
        if (!packetStarted) return
        // After an escape byte, escape-C0 becomes the delimiter and escape-DB becomes the escape
        // byte. Any other byte after an escape is dropped.
        if (lastByteIsEscape) {
            if (slipByte == SLIP_ESCAPE_C0) {
                appendPacketByte(SLIP_PACKET_START_END)
            } else if (slipByte == SLIP_ESCAPE_DB) {
                appendPacketByte(SLIP_ESCAPE)
            }
            lastByteIsEscape = false
        } else {
            if (slipByte == SLIP_ESCAPE) {
                lastByteIsEscape = true
            } else {
                appendPacketByte(slipByte)
                lastByteIsEscape = false
            }
        }
    }

    private fun appendPacketByte(value: Byte) {
        if (packetSize >= MAX_PACKET_SIZE) {
            // Oversized packet: drop it and wait for the next packet start
            packetStarted = false
            packetSize = 0
            return
        }
        packet[packetSize] = value
        packetSize++
    }

    private fun processWholeSLIPPacket(data: ByteArray): NfcUartResponse? {
        val type = data[0]
        // For example, a 20-byte frame of type 2 yields a 17-byte message. Frames of any other
        // type return null.
        val msgLen = data.size - 3
        if (msgLen <= 0) return null
        val msgBytes = ByteArray(msgLen)
        System.arraycopy(data, 3, msgBytes, 0, msgLen)
        return when (type) {
            (2).toByte() -> processNotificationData(msgBytes)
            else -> null
        }
    }

    private fun processNotificationData(data: ByteArray): NfcUartResponse? {
        // Each fragment starts with eight big-endian header bytes: fragment length, offset, data
        // type and total length. For example, 00 05 00 0A is a 5-byte fragment placed at offset
        // 10.
        if (data.size < 8) return null
        val partialLenHigh: Int = 0x00FF and data[0].toInt()
        val partialLenLow = 0x00FF and data[1].toInt()
        val partialLen = partialLenLow + (partialLenHigh shl 8)
        val offsetHigh: Int = 0x00FF and data[2].toInt()
        val offsetLow = 0x00FF and data[3].toInt()
        val offset = offsetLow + (offsetHigh shl 8)
        val emvDataType = byteArrayOf(data[4], data[5])
        val totalLenHigh: Int = 0x00FF and data[6].toInt()
        val totalLenLow = 0x00FF and data[7].toInt()
        val totalLen = totalLenLow + (totalLenHigh shl 8)
        // Only the first fragment sizes the buffer, as four header bytes plus the total length.
        // Later fragments' type and total bytes are not read.
        if (emvData == null) {
            emvDataLen = 0
            emvData = ByteArray(4 + totalLen)
            emvData!!.fill(0)
            emvData!![0] = emvDataType[0]
            emvData!![1] = emvDataType[1]
            emvData!![2] = data[6]
            emvData!![3] = data[7]
        }
        val target = emvData!!
        // A fragment shorter than it claims, or one that would run past the buffer, is skipped and
        // not counted.
        if (data.size >= partialLen + 8 && offset + 4 + partialLen <= target.size) {
            System.arraycopy(data, 8, target, offset + 4, partialLen)
            emvDataLen += partialLen
        }
        // Completion is judged by summed lengths, not by which offsets were filled, so a repeated
        // fragment counts twice.
        if (emvDataLen >= totalLen) {
            val returnEmvData = emvNotificationToNfcUartResponse(emvData!!)
            emvDataLen = 0
            emvData = null
            return returnEmvData
        }

        return null
    }
}
