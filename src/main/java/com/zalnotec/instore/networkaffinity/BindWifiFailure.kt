package com.zalnotec.instore.networkaffinity

/**
 * A missing exception message is replaced with a generic text, so the failure always carries one.
 */
private fun NetworkAffinity.reportBindWifiFailure(
    e: Exception,
    callbackUid: String
) = sendFailure(
    Action.BIND_WIFI,
    e.message ?: "Unhandled exception occurred",
    callbackUid
)
