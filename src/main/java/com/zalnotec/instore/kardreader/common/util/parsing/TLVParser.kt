package com.zalnotec.instore.kardreader.common.util.parsing

/**
 * BER-TLV as EMV data uses it: a tag of one or more bytes (more when the low five bits of the first
 * are all set), a length (one byte, or 0x81/0x82 followed by one or two length bytes) and the
 * value. Constructed tags (bit 0x20 of the first byte) are listed, then their contents.
 */
object TLVParser {
    /**
     * Each entry maps "tag" and "value" to hex text, the tag prefixed by prefix. With a size
     * header, the first two bytes give the length of the data after them. Null when the data is
     * malformed.
     */
    fun parseEMVData(data: ByteArray, hasSizeHeader: Boolean, prefix: String): List<Map<String, String?>>? {
        val bytes = if (hasSizeHeader) {
            if (data.size < 2) return null
            val size = ((data[0].toInt() and 0xFF) shl 8) or (data[1].toInt() and 0xFF)
            if (data.size < 2 + size) return null
            data.copyOfRange(2, 2 + size)
        } else data
        return parse(bytes, prefix)
    }

    private fun parse(data: ByteArray, prefix: String): List<Map<String, String?>>? {
        val entries = mutableListOf<Map<String, String?>>()
        var i = 0
        while (i < data.size) {
            val tagStart = i
            if ((data[i].toInt() and 0x1F) == 0x1F) {
                do { i++ } while (i < data.size && (data[i].toInt() and 0x80) != 0)
            }
            i++
            if (i >= data.size) return null
            val tag = data.copyOfRange(tagStart, i)
            var length = data[i].toInt() and 0xFF
            i++
            if (length > 0x80) {
                val count = length - 0x80
                if (count > 2 || i + count > data.size) return null
                length = 0
                repeat(count) { length = (length shl 8) or (data[i++].toInt() and 0xFF) }
            }
            if (i + length > data.size) return null
            val value = data.copyOfRange(i, i + length)
            i += length
            entries += mapOf("tag" to prefix + getHexString(tag), "value" to getHexString(value))
            if ((tag[0].toInt() and 0x20) != 0) {
                entries += parse(value, prefix) ?: return null
            }
        }
        return entries
    }

    fun getHexString(data: ByteArray): String = data.joinToString("") { "%02X".format(it) }

    fun getByteArrayFromHexString(hex: String): ByteArray =
        ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    /** The bytes from offset on, as text. */
    fun getTextString(data: ByteArray, offset: Int): String = String(data, offset, data.size - offset, Charsets.US_ASCII)
}
