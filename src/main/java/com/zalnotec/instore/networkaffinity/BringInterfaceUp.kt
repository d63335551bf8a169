package com.zalnotec.instore.networkaffinity

import android.util.Log
import com.zalnotec.instore.networkaffinity.model.NetworkInterfaceOption
import kotlinx.coroutines.withContext

suspend fun NetworkAffinity.bringInterfaceUp(networkInterface: String, callbackUid: String) = try {
    Log.d("NetworkAffinity", "Called bringInterfaceUp $networkInterface")
    // Only the ethernet and wifi option values are accepted; any other name throws into the
    // failure callback below.
    if (networkInterface == NetworkInterfaceOption.ETHERNET.value) {
        changeInterfaceState(NetworkInterfaceOption.ETHERNET, "up")
        withContext(dispatchers.main) {
            bringInterfaceUpEthernetCallback(callbackUid)
        }
    } else if (networkInterface == NetworkInterfaceOption.WIFI.value) {
        changeInterfaceState(NetworkInterfaceOption.WIFI, "up")
        val networkId = highestPriorityWifiNetworkId
        // With -1 no wifi network is requested, and the fallback callback reports instead.
        if (networkId != -1) {
            Log.d("NetworkAffinity", "Highest priority networkId $networkId")
            handleRequestNetworkAffinity(wifiRequest, Action.BRING_INTERFACE_UP, callbackUid, false)
        } else {
            withContext(dispatchers.main) {
                bringInterfaceUpWifiFallbackCallback(callbackUid)
            }
        }
    } else {
        throw Exception("The interface $networkInterface is not valid")
    }
} catch (e: Exception) {
    withContext(dispatchers.main) {
        bringInterfaceUpFailureCallback(e, callbackUid)
    }
} finally {
    // Cleared on every exit, including after a thrown failure.
    currentAction = null
}
