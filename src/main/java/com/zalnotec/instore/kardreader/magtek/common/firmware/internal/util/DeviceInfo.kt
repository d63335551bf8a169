/*
 * Reads the reader's UIK KSN and serial into a DeviceInfo, naming the key "BDK" plus getKsi of the
 * KSN and hex-encoding the serial.
 */
package com.zalnotec.instore.kardreader.magtek.common.firmware.internal.util

import com.zalnotec.instore.kardreader.common.util.parsing.TLVParser
import com.zalnotec.instore.kardreader.magtek.common.MTSCRAWrapper
import com.zalnotec.instore.kardreader.magtek.common.getKsi

internal data class DeviceInfo(
    val ksn: String,
    val keyName: String,
    val serialNumber: String
) {
    /**
     * The serial is the UTF-8 bytes of deviceSerial as hex from TLVParser.getHexString, with "00"
     * appended.
     */
    constructor(ksn: String, deviceSerial: String) : this(
        ksn = ksn,
        keyName = "BDK${getKsi(ksn)}",
        serialNumber = TLVParser.getHexString(deviceSerial.toByteArray()) + "00"
    )
}

internal suspend fun MTSCRAWrapper.getDeviceInfo(): DeviceInfo {
    // A null KSN becomes an empty string, so a DeviceInfo is still returned.
    val ksn = getUikKsn() ?: ""
    return DeviceInfo(
        ksn = ksn,
        deviceSerial = deviceSerial
    )
}
