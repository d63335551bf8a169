package com.zalnotec.instore.networkaffinity

fun NetworkAffinity.sendResetEthernetFailure(e: Exception, callbackUid: String) {
    // A null exception message falls back to a fixed text for RESET_ETHERNET.
    sendFailure(Action.RESET_ETHERNET, e.message ?: "Unhandled exception occurred", callbackUid)
}
