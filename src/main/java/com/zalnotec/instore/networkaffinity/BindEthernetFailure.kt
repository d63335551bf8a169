package com.zalnotec.instore.networkaffinity

/**
 * A missing exception message is replaced with a generic text, so the failure always carries one.
 */
private fun NetworkAffinity.reportBindEthernetFailure(
    e: Exception,
    callbackUid: String
) = sendFailure(
    Action.BIND_ETHERNET,
    e.message ?: "Unhandled exception occurred",
    callbackUid
)
