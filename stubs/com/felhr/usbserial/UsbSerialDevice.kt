// Stand-in for the felhr UsbSerial library (not served by any registry here): a USB serial port,
// the hardware's side of which is not here. It keeps its line settings and every byte written to
// it, so what was sent can be read back.
package com.felhr.usbserial

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection

class UsbSerialDevice private constructor(val device: UsbDevice) {
    var isOpen = false
        private set
    var baudRate = 0
        private set
    var dataBits = 0
        private set
    var stopBits = 0
        private set
    var parity = 0
        private set
    var flowControl = 0
        private set
    private val writes = mutableListOf<ByteArray>()

    /** Each write, in order. */
    val written: List<ByteArray>
        get() = synchronized(writes) { writes.toList() }

    fun open(): Boolean {
        isOpen = true
        return true
    }

    fun close() {
        isOpen = false
    }

    fun write(buffer: ByteArray) {
        if (isOpen) synchronized(writes) { writes += buffer.copyOf() }
    }

    fun setBaudRate(value: Int) { baudRate = value }
    fun setDataBits(value: Int) { dataBits = value }
    fun setStopBits(value: Int) { stopBits = value }
    fun setParity(value: Int) { parity = value }
    fun setFlowControl(value: Int) { flowControl = value }

    companion object {
        /** Every port made, newest last. */
        @JvmStatic
        val created = mutableListOf<UsbSerialDevice>()

        /** No port without an open connection to the device. */
        @JvmStatic
        fun createUsbSerialDevice(device: UsbDevice, connection: UsbDeviceConnection?): UsbSerialDevice? {
            connection ?: return null
            return UsbSerialDevice(device).also { created += it }
        }
    }
}
