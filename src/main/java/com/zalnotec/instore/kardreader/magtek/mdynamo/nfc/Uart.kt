/*
 * Extension functions that let an MTSCRAWrapper talk to the reader's NFC UART. An outgoing payload
 * gets a type byte and a two-byte length, then a SLIP frame and a leading zero byte. It is then
 * wrapped in an extended command and passed as hex to sendExtendedCommand.
 * sendExtendedCommandBytes splits longer data into chunks, each sent through sendData.
 * isUartDataNotification recognizes incoming responses.
 */
package com.zalnotec.instore.kardreader.magtek.mdynamo.nfc

import com.zalnotec.instore.kardreader.magtek.common.MTSCRAWrapper
import com.magtek.mobile.android.mtlib.MTParser
import java.util.Calendar

private const val SLIP_PACKET_START_END: Byte = -64
private const val SLIP_ESCAPE: Byte = -37
private const val SLIP_ESCAPE_DB: Byte = -35
private const val SLIP_ESCAPE_C0: Byte = -36

/**
 * True only for responses of at least three bytes whose first two bytes are 4 and 0.
 */
fun ByteArray.isUartDataNotification(): Boolean {
    if (this.size < 3) return false
    return if (this[0] == (4).toByte() && this[1] == 0.toByte()) true else false
}

fun MTSCRAWrapper.sendDateTimeUart() {
    val now = Calendar.getInstance()
    // Calendar months count from zero, hence the added one.
    val month: Int = now.get(Calendar.MONTH) + 1
    val day: Int = now.get(Calendar.DATE)
    val hour: Int = now.get(Calendar.HOUR_OF_DAY)
    val minute: Int = now.get(Calendar.MINUTE)
    val second: Int = now.get(Calendar.SECOND)
    val year: Int = now.get(Calendar.YEAR) - 2008
    val dateTimeString = String.format("", month, day, hour, minute, second, year)
    val command = "" + dateTimeString + "00000000"
    sendData(command)
}

@Throws(MTSCRAWrapper.StartTransactionException::class)
fun MTSCRAWrapper.startNfcUartTransaction() {
    val timeLimit: Byte = 60
    val cardType: Byte = 4
    val option: Byte = 0
    val amount = byteArrayOf()
    val transactionType: Byte = 0
    val cashBack = byteArrayOf(0, 0, 0, 0, 0, 0)
    val currencyCode = byteArrayOf(8, 64)
    val reportingOption: Byte = 2
    // Fixed 19-byte layout: time limit, card type and option at 0-2, up to six amount bytes at
    // 3-8, transaction type at 9, cash-back at 10-15, currency at 16-17 and reporting option at
    // 18. Unfilled bytes stay zero.
    val data = ByteArray(19)
    data[0] = timeLimit
    data[1] = cardType
    data[2] = option
    var lenAmount = amount.size
    if (lenAmount > 6) lenAmount = 6
    for (i in 0 until lenAmount) data[i + 3] = amount[i]
    data[9] = transactionType
    var lenCashBack = cashBack.size
    if (lenCashBack > 6) lenCashBack = 6
    for (i in 0 until lenCashBack) data[i + 10] = cashBack[i]
    data[16] = currencyCode[0]
    data[17] = currencyCode[1]
    data[18] = reportingOption
    val result = sendExtendedCommandBytes(byteArrayOf(), data)
    // Any nonzero send result is raised with its code.
    if (result != 0) throw MTSCRAWrapper.StartTransactionException(result)
}

fun MTSCRAWrapper.cancelNfcUartTransaction() {
    val CANCEL_COMMAND = byteArrayOf(3, 4)
    sendExtendedCommandBytes(CANCEL_COMMAND, null)
}

fun MTSCRAWrapper.sendExtendedCommandBytes(command: ByteArray, data: ByteArray?): Int {
    var result: Int = 9
    val MAX_DATA_LEN = 30
    // Returns 9 without sending when the command is not two bytes long.
    if (command.size != 2) return 9
    val dataLen = data?.size ?: 0
    var offset = 0
    // Sends chunks of at most 21 bytes, each behind eight header bytes: 0x49, chunk length plus
    // six, offset, command and total length. For example, 45 bytes go out as 21, 21 and 3 at
    // offsets 0, 21 and 42. With no data, a single header-only chunk is sent.
    while (offset < dataLen || dataLen == 0) {
        var len: Int = dataLen - offset
        if (len >= MAX_DATA_LEN - 8) len = MAX_DATA_LEN - 9
        val extendedCommand = ByteArray(len + 8)
        extendedCommand.fill(0)
        extendedCommand[0] = 0x49
        extendedCommand[1] = (len + 6).toByte()
        extendedCommand[2] = (offset shr 8 and 0x00FF).toByte()
        extendedCommand[3] = (offset and 0x00FF).toByte()
        extendedCommand[4] = command[0]
        extendedCommand[5] = command[1]
        extendedCommand[6] = (dataLen shr 8 and 0x00FF).toByte()
        extendedCommand[7] = (dataLen and 0x00FF).toByte()
        for (i in 0 until len) {
            extendedCommand[i + 8] = data!![offset + i]
        }
        offset += len
        val hexString = MTParser.getHexString(extendedCommand)
        result = sendData(hexString)
        // A result of 9 stops the loop, and that result is returned.
        if (result == 9) break
        if (dataLen == 0) break
        try {
            // Waits 200 ms between chunks and ignores an interrupted sleep.
            Thread.sleep(200)
        } catch (e: Exception) {

        }
    }
    return result
}

fun MTSCRAWrapper.sendData(data: String): Int {
    var uartData: ByteArray? = null
    val dataBytes = MTParser.getByteArrayFromHexString(data)
    // Null or empty hex input skips the SLIP frame, leaving a single zero byte as the extended
    // data.
    if (dataBytes != null && dataBytes.isNotEmpty()) {
        val dataLen = dataBytes.size
        val commandData = ByteArray(dataLen + 3)
        commandData[0] = (5).toByte()
        commandData[1] = (dataLen shr 8 and 0x00FF).toByte()
        commandData[2] = (dataLen and 0x00FF).toByte()
        System.arraycopy(dataBytes, 0, commandData, 3, dataLen)
        uartData = buildSLIPData(commandData)
    }
    var extData = byteArrayOf(0)
    if (uartData != null) {
        extData = ByteArray(uartData.size + 1)
        extData[0] = 0x00
        System.arraycopy(uartData, 0, extData, 1, uartData.size)
    }
    val uartCommand = buildExtendedCommand(byteArrayOf(), extData)
    val extendedCommandString = MTParser.getHexString(uartCommand)

    return sendExtendedCommand(extendedCommandString)
}

private fun buildExtendedCommand(command: ByteArray, data: ByteArray): ByteArray {
    val dataLen = data.size
    val commandBytes = ByteArray(dataLen + 4)
    commandBytes[0] = command[0]
    commandBytes[1] = command[1]
    commandBytes[2] = (dataLen shr 8 and 0x00FF).toByte()
    commandBytes[3] = (dataLen and 0x00FF).toByte()
    System.arraycopy(data, 0, commandBytes, 4, data.size)
    return commandBytes
}

/**
 * Wraps data between two delimiters, escaping each delimiter or escape byte as a two-byte pair.
 * For example, three plain bytes become a five-byte frame.
 */
private fun buildSLIPData(data: ByteArray): ByteArray? {
    val packet = ByteArray(1024)
    packet[0] = SLIP_PACKET_START_END
    var packetIndex = 1
    for (dataIndex in data.indices) {
        val dataByte = data[dataIndex]
        if (dataByte == SLIP_PACKET_START_END) {
            packet[packetIndex++] = SLIP_ESCAPE
            packet[packetIndex++] = SLIP_ESCAPE_C0
        } else if (dataByte == SLIP_ESCAPE) {
            packet[packetIndex++] = SLIP_ESCAPE
            packet[packetIndex++] = SLIP_ESCAPE_DB
        } else {
            packet[packetIndex++] = dataByte
        }
    }
    packet[packetIndex++] = SLIP_PACKET_START_END
    val packetSize = packetIndex
    var slipData: ByteArray? = null
    if (packetSize > 0) {
        slipData = packet.copyOfRange(0, packetSize)
    }
    return slipData
}
