// Stand-in for the felhr UsbSerial library (not served by any registry here): bytes as hex text.
package com.felhr.utils

object HexData {
    @JvmStatic
    fun hexToString(data: ByteArray): String = data.joinToString(" ") { "%02X".format(it) }
}
