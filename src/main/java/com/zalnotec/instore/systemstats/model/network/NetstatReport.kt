/*
 * Parses raw netstat text into a NetstatReport of TcpExt and IpExt label-to-value objects, wrapped
 * in a Result. The text is split into lines, each line is split on whitespace, and labels are
 * zipped with the values on the line below.
 */
package com.zalnotec.instore.systemstats.model.network

import com.zalnotec.instore.util.result.Result
import com.zalnotec.instore.util.result.SimpleError
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * TcpExt and IpExt sections of netstat output, each kept as a label-to-value JSON object.
 */
@Serializable
data class NetstatReport(
    val TcpExt: JsonObject,
    val IpExt: JsonObject,
) {
    companion object {
        fun fromRaw(raw: String): Result<NetstatReport, SimpleError> {
            var tcp: JsonObject? = null
            var ip: JsonObject? = null

            val lines = raw.split(NETSTAT_DELIMITER)
            if (lines.size >= 4) {
                val tcpLabels = raw.split(NETSTAT_DELIMITER)[0].split(NETSTAT_LINE_DELIMITER).toList()
                val tcpValues = raw.split(NETSTAT_DELIMITER)[1].split(NETSTAT_LINE_DELIMITER).toList()
                tcp = constructMap(tcpLabels, tcpValues)

                val ipLabels = raw.split(NETSTAT_DELIMITER)[2].split(NETSTAT_LINE_DELIMITER).toList()
                val ipValues = raw.split(NETSTAT_DELIMITER)[3].split(NETSTAT_LINE_DELIMITER).toList()
                ip = constructMap(ipLabels, ipValues)
            }

            // Only input with fewer than four lines reaches this error; a label/value count
            // mismatch yields an empty object instead.
            return if (tcp == null || ip == null)
                Result.Error("Could not parse results")
            else
                Result.Ok(NetstatReport(tcp, ip))
        }

        // The first column holds the section name ("TcpExt:"), so it is skipped.
        private fun constructMap(labels: List<String>, values: List<String>): JsonObject =
            if (labels.size != values.size) JsonObject(mapOf())
            else JsonObject(labels.zip(values).drop(1).associate { it.first to JsonPrimitive(it.second) })
    }
}

/**
 * Accepts both LF and CRLF line endings.
 */
internal val NETSTAT_DELIMITER = Regex("\r?\n")

internal val NETSTAT_LINE_DELIMITER = Regex("\\s+")
