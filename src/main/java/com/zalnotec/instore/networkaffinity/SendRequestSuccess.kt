package com.zalnotec.instore.networkaffinity

fun NetworkAffinity.sendRequestSuccess(action: Action, callbackUid: String) {
    // Success for the given action carries a null payload.
    sendSuccess(action, null, callbackUid)
}
