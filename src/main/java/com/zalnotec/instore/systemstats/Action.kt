/*
 * Serializable enum of the operations a caller can request, one constant for each kind of system
 * or network report.
 */
package com.zalnotec.instore.systemstats

import kotlinx.serialization.Serializable

@Serializable
enum class Action {
    GET_SYSTEM_STATS_INFO,
    GET_NETSTAT,
    GET_TRAFFIC_STATS,
    GET_ROUTER_PINGS,
    GET_WIFI_INFO,
    GET_ACTIVE_NETWORK,
    GET_NETWORK_LIST,
}
