package com.zalnotec.instore.networkaffinity

fun NetworkAffinity.sendAvailableNetworkAffinityFailure(e: Exception, callbackUid: String) {
    // A null exception message becomes a fixed text, so every failure carries one.
    sendFailure(Action.GET_AVAILABLE_NETWORK_AFFINITY, e.message ?: "Unhandled exception occurred", callbackUid)
}
