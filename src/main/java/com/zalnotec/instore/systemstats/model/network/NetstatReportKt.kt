package com.zalnotec.instore.systemstats.model.network

/**
 * Matches both LF and CRLF line endings.
 */
internal val NETSTAT_DELIMITER = Regex("\r?\n")

/**
 * Any run of whitespace separates columns.
 */
internal val NETSTAT_LINE_DELIMITER = Regex("\\s+")
