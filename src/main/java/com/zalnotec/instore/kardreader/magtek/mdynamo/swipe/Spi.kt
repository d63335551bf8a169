/*
 * Builds hex SPI commands (command code, two-byte length, payload) for sendExtendedCommand and
 * recognises SPI data notifications in incoming bytes.
 */
package com.zalnotec.instore.kardreader.magtek.mdynamo.swipe

import com.zalnotec.instore.kardreader.common.util.parsing.TLVParser
import com.zalnotec.instore.kardreader.magtek.common.MTSCRAWrapper

fun MTSCRAWrapper.requestSpiStatus() {
    val commandString = "0501"
    val sizeString = "0001"
    val dataString = "00"
    sendExtendedCommand(commandString + sizeString + dataString)
}

private fun getTwoBytesLengthString(length:Int):String
{
    val byteArray = ByteArray(2)
    // High byte first: 300 gives bytes 0x01, 0x2C; values over 65535 keep only their low 16 bits.
    byteArray[1] = (length % 256 and 0xff).toByte()
    byteArray[0] = ((length shr 8) % 256 and 0xff).toByte()
    return TLVParser.getHexString(byteArray)
}

fun MTSCRAWrapper.sendSpiData(length:Int):Int {
    // Pads length*2 spaces and turns them into F, so length 3 sends FFFFFF; the size adds one for
    // the leading 00 byte, giving 0004.
    val paddedString = String.format("%1$" + length * 2 + "s", "")
    val dataString = paddedString.replace(' ', 'F')
    val commandString = "0500"
    val len = (dataString.length)/2 + 1
    val sizeString = getTwoBytesLengthString(len)
    val sendString = commandString + sizeString + "00" + dataString

    return sendExtendedCommand(sendString)
}

fun ByteArray.isSPIDataNotification(): Boolean {
    if (size < 6) return false
    val isDataNotification = get(0) == 5.toByte() && get(1) == 0.toByte()
    if (!isDataNotification) return false

    // Needs six or more bytes, the 05 00 prefix and bit 1 of byte 5 set.
    if ((get(5).toInt() and (1 shl 1)) != 0) return true
    return false
}
