package com.zalnotec.instore.networkaffinity

/**
 * Sends exactly the same success as reportBringInterfaceUpSuccess, with no payload.
 */
private fun NetworkAffinity.reportBringInterfaceUpSuccessFallback(
    callbackUid: String
) = sendSuccess(
    Action.BRING_INTERFACE_UP,
    null,
    callbackUid
)
