// Stand-in for the PAX POSLink SDK (not served by any registry here): the terminal's connection
// settings, kept as given. The AIDL connection type talks to the terminal's own service, so no
// address set here is ever dialled.
package com.pax.poslink

class CommSetting {
    var type = ""
        private set
    var timeOut = ""
        private set
    var serialPort = ""
        private set
    var baudRate = ""
        private set
    var destIP = ""
        private set
    var destPort = ""
        private set
    var macAddr = ""
        private set
    var enableProxy = false
        private set

    fun setType(value: String) { type = value }
    fun setTimeOut(value: String) { timeOut = value }
    fun setSerialPort(value: String) { serialPort = value }
    fun setBaudRate(value: String) { baudRate = value }
    fun setDestIP(value: String) { destIP = value }
    fun setDestPort(value: String) { destPort = value }
    fun setMacAddr(value: String) { macAddr = value }
    fun setEnableProxy(value: Boolean) { enableProxy = value }
}
