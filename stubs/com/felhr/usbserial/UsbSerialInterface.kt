// Stand-in for the felhr UsbSerial library (not served by any registry here): the serial line
// settings.
package com.felhr.usbserial

object UsbSerialInterface {
    const val DATA_BITS_8 = 8
    const val STOP_BITS_1 = 1
    const val PARITY_NONE = 0
    const val FLOW_CONTROL_OFF = 0
}
