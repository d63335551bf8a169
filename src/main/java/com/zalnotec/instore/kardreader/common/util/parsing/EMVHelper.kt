package com.zalnotec.instore.kardreader.common.util.parsing

object EMVHelper {
    private const val DEVICE_SERIAL_TAG = "DFDF25"
    private const val RESPONSE_CODE_TAG = "8A"
    private const val CONTAINER_TAG = "F9"
    private const val APPROVED = "3030"

    /**
     * The acquirer response given to the reader after an ARQC (which starts with a two-byte size
     * header): the approval response code, with the reader's serial number when the ARQC has it,
     * in one container, after a two-byte size header.
     */
    fun buildAcquirerResponse(arqc: ByteArray): ByteArray {
        val serial = EMVMap(arqc, true)[DEVICE_SERIAL_TAG]?.hex
        val fields = (serial?.let { tlv(DEVICE_SERIAL_TAG, it) } ?: "") + tlv(RESPONSE_CODE_TAG, APPROVED)
        val container = TLVParser.getByteArrayFromHexString(tlv(CONTAINER_TAG, fields))
        return byteArrayOf((container.size shr 8).toByte(), container.size.toByte()) + container
    }

    private fun tlv(tag: String, valueHex: String): String {
        val length = valueHex.length / 2
        val lengthHex = when {
            length < 0x80 -> "%02X".format(length)
            length <= 0xFF -> "81%02X".format(length)
            else -> "82%04X".format(length)
        }
        return tag + lengthHex + valueHex
    }
}
