package com.zalnotec.instore.networkaffinity

import com.zalnotec.instore.networkaffinity.model.NetworkAffinityOption

fun NetworkAffinity.sendCurrentNetworkAffinity(currentNetworkAffinity: NetworkAffinityOption, callbackUid: String) {
    // Sends the option's value string rather than the option itself.
    sendSuccess(Action.GET_CURRENT_NETWORK_AFFINITY, currentNetworkAffinity.value, callbackUid)
}
