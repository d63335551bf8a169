/*
 * Kernel interface names used in the ifconfig commands. They are also the only accepted names for
 * the bring up and bring down actions.
 */
package com.zalnotec.instore.networkaffinity.model

enum class NetworkInterfaceOption(val value: String) {
    ETHERNET("eth0"),
    WIFI("wlan0"),
}
