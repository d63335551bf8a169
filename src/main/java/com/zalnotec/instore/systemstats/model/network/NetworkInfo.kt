/*
 * Parses a multi-line interface listing into NetworkInfo records and keeps one of them. fromRaw
 * passes the raw text to parseNetworkInfo. That function turns each non-empty line into a record
 * of flags, MAC, name and RX/TX counters built through RxTxData.fromJson. getMostUsed then reduces
 * the list to the record with the largest rxData.bytes.
 */
package com.zalnotec.instore.systemstats.model.network

import com.zalnotec.instore.common.toJsNumber
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Serializable
data class NetworkInfo(
      // "UP", "LOOPBACK", "RUNNING", "MULTICAAST"
      val interfaceFlags: Array<String>,
      val macAddress: String,
      val networkName: String,
      val rxData: RxTxData,
      val txData: RxTxData
) {
    companion object {
        // Parses the raw interface listing and returns the interface with the most received bytes
        fun fromRaw(raw: String): NetworkInfo {
            return getMostUsed(parseNetworkInfo(raw))
        }

        /**
         * reduce throws on an empty list, so raw must yield at least one line; when byte counts
         * are equal, the strict > keeps the earlier interface.
         */
        private fun getMostUsed(ni: List<NetworkInfo>) =
            ni.reduce { best, curr ->
                // Just using rxData bytes
                if (curr.rxData.bytes > best.rxData.bytes) curr else best
            }

        private fun parseNetworkInfo(raw: String): List<NetworkInfo> {
            val networkInfo = mutableListOf<NetworkInfo>()
            val firstSplit = raw.split("\n")
                .filter { it.isNotEmpty() }

            for (fs in firstSplit) {
                // Each line needs at least six backslash-separated segments in this order:
                // interface header, link line, RX header, RX values, TX header, TX values. Empty
                // pieces from doubled separators are filtered out first.
                val secondSplit = fs.split("\\")
                    .filter { it.isNotEmpty() }

                val rawInterfaceName = secondSplit[0].let {
                    if (it.isNotEmpty()) it.split(" ")
                        .filter { it.isNotEmpty() }
                    else listOf()
                }
                // Tokens of segment 0 look like "2:", "eth0:", "<UP,LOWER_UP>", so token 1 without
                // its trailing colon gives "eth0".
                val interfaceName = rawInterfaceName[1].dropLast(1)
                // Dropping the angle brackets and splitting on commas turns "<UP,LOWER_UP>" into
                // ["UP", "LOWER_UP"].
                val interfaceFlags = rawInterfaceName[2].let {
                    if (it.isNotEmpty()) it.drop(1).dropLast(1).split(",")
                    else listOf()
                }

                val rawMacAddress = secondSplit[1].let {
                    if (it.isNotEmpty()) it.split(" ")
                        .filter { it.isNotEmpty() }
                    else listOf()
                }
                // The MAC is the second token of the link segment, after a label such as
                // "link/ether".
                val macAddress = rawMacAddress[1]

                // drop(1) removes the leading label, such as "RX:", so the column names line up by
                // index with the values in the next segment.
                val rawRxHeader = secondSplit[2].let {
                    if (it.isNotEmpty()) it.split(" ")
                        .filter { it.isNotEmpty() }
                        .drop(1)
                    else listOf()
                }
                val rawRxData = secondSplit[3].let {
                    if (it.isNotEmpty()) it.split(" ")
                        .filter { it.isNotEmpty() }
                    else listOf()
                }
                // Header "RX: bytes packets" with values "1200 8" builds
                // {"bytes":1200,"packets":8}; each header column needs a value at the same index.
                val rxJson = buildJsonObject {
                    rawRxHeader.forEachIndexed { i, h ->
                        put(h, rawRxData[i].toJsNumber())
                    }
                }

                val rawTxHeader = secondSplit[4].let {
                    if (it.isNotEmpty()) it.split(" ")
                        .filter { it.isNotEmpty() }
                        .drop(1)
                    else listOf()
                }
                val rawTxData = secondSplit[5].let {
                    if (it.isNotEmpty()) it.split(" ")
                        .filter { it.isNotEmpty() }
                    else listOf()
                }
                val txJson = buildJsonObject {
                    rawTxHeader.forEachIndexed { i, h ->
                        put(h, rawTxData[i].toJsNumber())
                    }
                }

                // Compile network
                val ni = NetworkInfo(
                    interfaceFlags.toTypedArray(),
                    macAddress,
                    interfaceName,
                    RxTxData.fromJson(rxJson),
                    RxTxData.fromJson(txJson)
                )
                // Records keep input order, which decides ties in getMostUsed.
                networkInfo.add(ni)
            }
            return networkInfo
        }
    }
}
