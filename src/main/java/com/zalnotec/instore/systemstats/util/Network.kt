/*
 * Collects network statistics: traffic byte counters, and link, netstat and gateway-ping reports
 * from shell commands run through device.executeElevated. It also gathers Wi-Fi connection details
 * and the non-loopback interfaces. Shell-based getters turn a failed or missing command result
 * into an error or an empty report instead of throwing. Wi-Fi details combine
 * WifiManager.connectionInfo with a 1 to 100 signal level and a dotted IPv4 string. activeNetwork
 * picks its result from allNetworks.
 */
package com.zalnotec.instore.systemstats.util

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log
import com.zalnotec.instore.systemstats.model.network.NetstatReport
import com.zalnotec.instore.systemstats.model.network.NetworkInfo
import com.zalnotec.instore.systemstats.model.network.RouterPings
import com.zalnotec.instore.systemstats.model.network.SimpleNetworkInfo
import com.zalnotec.instore.systemstats.model.network.TrafficStats
import com.zalnotec.instore.systemstats.model.network.WifiInfo
import com.zalnotec.instore.util.Permission
import com.zalnotec.instore.util.ShellCommandResult
import com.zalnotec.instore.util.device.device
import com.zalnotec.instore.util.ensurePermission
import com.zalnotec.instore.util.result.Result
import com.zalnotec.instore.util.result.SimpleError
import java.math.BigInteger
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.UnknownHostException
import java.nio.ByteOrder
import kotlin.math.roundToInt

private const val MAX_RSSI = -55
private const val MAX_SIGNAL_LEVEL = 100
private const val MIN_RSSI = -100
/**
 * The 45 dB span between the weakest and strongest RSSI that calculateSignalLevel maps.
 */
private const val INPUT_RANGE = MAX_RSSI - MIN_RSSI
private const val NETSTAT_COMMAND = "cat /proc/net/netstat"
private const val NETWORK_INFO_RAW_COMMAND = "ip -s -o link"
private const val TAG = "Network"

private fun routerPingCommand(count: Int): String {
    // The gateway is the third space-separated field of the global route matching 0. The pipeline
    // keeps only lines with time= and prints just each round-trip value.
    return "ping -c $count `ip route list match 0 table all scope global | cut -d' ' -f3` | grep time= | cut -d' ' -f7 | cut -d'=' -f2"
}

val trafficStats: TrafficStats get() {
    val uid = android.os.Process.myUid()
    val appRxBytes = android.net.TrafficStats.getUidRxBytes(uid)
    val appTxBytes = android.net.TrafficStats.getUidTxBytes(uid)
    val deviceRxBytes = android.net.TrafficStats.getTotalRxBytes()
    val deviceTxBytes = android.net.TrafficStats.getTotalTxBytes()
    return TrafficStats(appRxBytes, appTxBytes, deviceRxBytes, deviceTxBytes)
}

val networkInfo: Result<NetworkInfo, SimpleError> get() {
    // A failed command and empty output both yield an error with an empty message, so callers
    // cannot tell them apart.
    val output = getNetworkInfoRaw().getOrNull()?.output ?: return Result.Error("")
    if (output.isEmpty()) return Result.Error("")
    return Result.Ok(NetworkInfo.fromRaw(output))
}


private fun getNetworkInfoRaw(): Result<ShellCommandResult, SimpleError> {
    return device.executeElevated(NETWORK_INFO_RAW_COMMAND, "\n")
}

val netstatReport: Result<NetstatReport, SimpleError> get() {
    val netStatResult = device.executeElevated(NETSTAT_COMMAND, "\n").getOrNull()
    return netStatResult?.let { NetstatReport.fromRaw(netStatResult.output) } ?: Result.Error("")
}

fun getRouterPings(count: Int): RouterPings {
    val rawRouterPings = device.executeElevated(routerPingCommand(count), ",").getOrNull()
    // A failed command gives a report with no pings rather than an error.
    return rawRouterPings?.let { RouterPings.fromRaw(it.output) } ?: RouterPings(emptyArray())
}

/**
 * Clamps to 1 at or below -100 and to 100 at or above -55. In between it scales linearly and adds
 * 1, e.g. -80 gives 20*100/45 = 44.4, rounded to 44, plus 1 = 45.
 */
fun calculateSignalLevel(rssi: Int): Int {
    if (rssi <= MIN_RSSI) {
        return 1
    } else if (rssi >= MAX_RSSI) {
        return MAX_SIGNAL_LEVEL
    } else {
        val signalLevel = (rssi - MIN_RSSI) * MAX_SIGNAL_LEVEL / INPUT_RANGE.toDouble()
        return signalLevel.roundToInt() + 1
    }
}

fun WifiManager.getWifiInfo(context: Context): WifiInfo {
    val androidWifiInfo = connectionInfo
    // A permission failure is only logged, since connectionInfo was already read; the log warns
    // that the SSID will be blank.
    val result = ensurePermission(Permission.ACCESS_COARSE_LOCATION, context)
    if (result is Result.Error) {
        Log.w(TAG, "Failed to get ACCESS_COARSE_LOCATION; SSID will be blank\n${result.msg}")
    }
    return WifiInfo(
        frequency = androidWifiInfo.frequency,
        ipAddress = convertIpAddressToString(androidWifiInfo.ipAddress),
        linkSpeed = androidWifiInfo.linkSpeed,
        rssi = androidWifiInfo.rssi,
        signalLevel = com.zalnotec.instore.systemstats.util.calculateSignalLevel(androidWifiInfo.rssi),
        ssid = androidWifiInfo.ssid.replace("\"", "") // Sometimes SSIDs are quoted
    )
}

private fun convertIpAddressToString(ipAddressRaw: Int): String {
    var ipAddress = ipAddressRaw
    // Reversing on little-endian hosts puts the int's low byte into the high position, which
    // getByAddress reads as the first octet.
    if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
        ipAddress = Integer.reverseBytes(ipAddress)
    }
    // toByteArray returns the shortest two's-complement form, and getByAddress rejects lengths
    // other than 4 or 16. For example, an address of 0 becomes one byte and returns an empty
    // string.
    val ipByteArray = BigInteger.valueOf(ipAddress.toLong()).toByteArray()
    return try {
        InetAddress.getByAddress(ipByteArray).hostAddress
    } catch (e: UnknownHostException) {
        ""
    }
}

val allNetworks: List<SimpleNetworkInfo> get() {
    val networks = mutableListOf<SimpleNetworkInfo>()
    try {
        // An exception stops enumeration but keeps the interfaces already added.
        for (networkInterface in NetworkInterface.getNetworkInterfaces()) {
            if (networkInterface.isLoopback) continue
            networks.add(
                SimpleNetworkInfo(
                    address = getIpAddressByInterface(networkInterface),
                    name = networkInterface.name,
                    displayName = networkInterface.displayName,
                    isUp = networkInterface.isUp
                )
            )
        }
    } catch (e: Exception) {
        Log.w(TAG, "Error getting network interface\n${e.message}")
    }
    return networks
}

val activeNetwork: SimpleNetworkInfo get() {
    // Takes the first up interface in enumeration order; with none, returns blank fields and isUp
    // false.
    return allNetworks.find { it.isUp } ?: SimpleNetworkInfo("", "","", false)
}

private fun getIpAddressByInterface(networkInterface: NetworkInterface): String? {
    try {
        // Returns the first non-loopback IPv4 address, or null if there is none or enumeration
        // fails.
        for (inetAddress in networkInterface.inetAddresses) {
            if (!inetAddress.isLoopbackAddress) {
                if (inetAddress is Inet4Address) {
                    return inetAddress.hostAddress
                }
            }
        }
    } catch (e: Exception) {
        Log.w(TAG, "Failed to get ip address by interface name\n${e.message}")
    }
    return null
}
