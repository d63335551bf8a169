/*
 * Serializable app and device received and transmitted byte counts, stored as Double.
 */
package com.zalnotec.instore.systemstats.model.network

import com.zalnotec.instore.common.toJsNumber
import kotlinx.serialization.Serializable

@Serializable
data class TrafficStats(
	val appRxBytes: Double,
	val appTxBytes: Double,
	val deviceRxBytes: Double,
	val deviceTxBytes: Double,
) {
	/**
	 * Converts each Long counter with toJsNumber, then delegates to the Double primary
	 * constructor.
	 */
	constructor(
		appRxBytes: Long,
		appTxBytes: Long,
		deviceRxBytes: Long,
		deviceTxBytes: Long,
	) : this(
		appRxBytes.toJsNumber(),
		appTxBytes.toJsNumber(),
		deviceRxBytes.toJsNumber(),
		deviceTxBytes.toJsNumber(),
	)
}
