/*
 * Takes the Ethernet or Wi-Fi interface down and reports success or failure on the main dispatcher
 * against the caller's callback id.
 */
package com.zalnotec.instore.networkaffinity

import android.util.Log
import com.zalnotec.instore.networkaffinity.model.NetworkInterfaceOption
import kotlinx.coroutines.withContext

private suspend fun NetworkAffinity.bringInterfaceDown(
    networkInterface: String,
    callbackUid: String
) {
    try {
        Log.d(
            NetworkAffinity.TAG,
            "Called bringInterfaceDown $networkInterface"
        )

        // Any string other than the two option values, empty included, throws and is reported as a
        // failure.
        when (networkInterface) {
            NetworkInterfaceOption.ETHERNET.value -> {
                changeInterfaceState(NetworkInterfaceOption.ETHERNET, "down")
            }
            NetworkInterfaceOption.WIFI.value -> {
                changeInterfaceState(NetworkInterfaceOption.WIFI, "down")
            }
            else -> {
                throw Exception("The interface $networkInterface is not valid")
            }
        }

        withContext(dispatchers.main) {
            sendSuccess(
                Action.BRING_INTERFACE_DOWN,
                null,
                callbackUid
            )
        }
    } catch (e: Exception) {
        withContext(dispatchers.main) {
            // A null exception message falls back to a generic text, so the failure report still
            // carries a reason.
            sendFailure(
                Action.BRING_INTERFACE_DOWN,
                e.message ?: "Unhandled exception occurred",
                callbackUid
            )
        }
    } finally {
        // Runs after either outcome, so currentAction is cleared whether the change succeeded or
        // failed.
        currentAction = null
    }
}
