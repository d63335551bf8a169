package com.zalnotec.instore.networkaffinity

fun NetworkAffinity.sendRequestFailure(action: Action, result: String, callbackUid: String) {
    // Prefixes the result with the action, so the message names which request failed.
    sendFailure(action, "$action: $result", callbackUid)
}
