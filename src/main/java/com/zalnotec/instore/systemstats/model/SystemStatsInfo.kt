/*
 * Serializable snapshot that bundles battery readings, network reports and uptimes into one
 * record.
 */
package com.zalnotec.instore.systemstats.model

import com.zalnotec.instore.systemstats.model.network.NetstatReport
import com.zalnotec.instore.systemstats.model.network.NetworkInfo
import com.zalnotec.instore.systemstats.model.network.TrafficStats
import kotlinx.serialization.Serializable

@Serializable
data class SystemStatsInfo(
    val batteryCurrent: Int,
    val batteryVoltage: Int,
    val netstat: NetstatReport?,
    val networkInfo: NetworkInfo?,
    val trafficStats: TrafficStats,

    val uptimeAndroid: Int,
    val uptimeSystem: Int,
)
