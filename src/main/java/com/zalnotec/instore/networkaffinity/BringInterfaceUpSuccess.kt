package com.zalnotec.instore.networkaffinity

/**
 * The success carries no payload, only the action and callback id.
 */
private fun NetworkAffinity.reportBringInterfaceUpSuccess(callbackUid: String) = sendSuccess(
    Action.BRING_INTERFACE_UP,
    null,
    callbackUid
)
