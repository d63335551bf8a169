package com.zalnotec.instore.networkaffinity

/**
 * A missing exception message is replaced with a generic text, so the failure always carries one.
 */
private fun NetworkAffinity.reportBringInterfaceUpFailure(
    e: Exception,
    callbackUid: String
) = sendFailure(
    Action.BRING_INTERFACE_UP,
    e.message ?: "Unhandled exception occurred",
    callbackUid
)
