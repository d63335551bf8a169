package com.zalnotec.instore.networkaffinity

fun NetworkAffinity.sendCurrentNetworkAffinityFailure(e: Exception, callbackUid: String) {
    // Same null-message default as the other failures, reported under
    // GET_CURRENT_NETWORK_AFFINITY.
    sendFailure(Action.GET_CURRENT_NETWORK_AFFINITY, e.message ?: "Unhandled exception occurred", callbackUid)
}
