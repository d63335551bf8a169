/*
 * Pairs a Header with a BatchReportingInfo in one serializable object.
 */
package com.zalnotec.instore.receiptprinter.model

import kotlinx.serialization.Serializable

@Serializable
data class PrintBatchReportingArgs(
    val header: Header,
    val info: BatchReportingInfo,
)
