package com.zalnotec.instore.networkaffinity

fun NetworkAffinity.sendResetWifiFailure(e: Exception, callbackUid: String) {
    // A null exception message falls back to a fixed text for RESET_WIFI.
    sendFailure(Action.RESET_WIFI, e.message ?: "Unhandled exception occurred", callbackUid)
}
