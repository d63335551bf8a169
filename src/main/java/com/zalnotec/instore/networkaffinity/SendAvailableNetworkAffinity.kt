package com.zalnotec.instore.networkaffinity

fun NetworkAffinity.sendAvailableNetworkAffinity(availableNetworkAffinity: String, callbackUid: String) {
    // Reports success under GET_AVAILABLE_NETWORK_AFFINITY, passing the string through unchanged.
    sendSuccess(Action.GET_AVAILABLE_NETWORK_AFFINITY, availableNetworkAffinity, callbackUid)
}
