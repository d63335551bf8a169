/*
 * Serializable wrapper that carries a list of SimpleNetworkInfo entries as one object.
 */
package com.zalnotec.instore.systemstats.model.network

import kotlinx.serialization.Serializable

@Serializable
data class NetworkInfoList(
   val networkList: List<SimpleNetworkInfo>
)
