/*
 * Values are compared exactly against NetworkInfo.typeName. Only ETHERNET and WIFI count as
 * available transports.
 */
package com.zalnotec.instore.networkaffinity.model

enum class NetworkAffinityOption(val value: String) {
    ETHERNET("Ethernet"),
    WIFI("WIFI"),
    MOBILE("MOBILE"),
    UNKNOWN("Unknown")
}
