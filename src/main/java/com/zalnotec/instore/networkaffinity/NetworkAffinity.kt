package com.zalnotec.instore.networkaffinity

import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.Network
import android.net.NetworkRequest
import android.util.Log

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Suspends until the first network matching the request becomes available. When unregister is
 * false, the callback stays registered after resuming.
 */
suspend fun ConnectivityManager.requestNetworkAsync(networkRequest: NetworkRequest, unregister: Boolean): Network {
    return suspendCancellableCoroutine { continuation: CancellableContinuation<Network> ->
        try {
            requestNetwork(
                networkRequest,
                object : NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        try {
                            // onAvailable can fire again for later networks. Resuming an already
                            // resumed continuation throws, so only the first call resumes.
                            if (continuation.isActive)
                                continuation.resume(network)
                            if (unregister)
                                unregisterNetworkCallback(this)
                        }
                        catch (e: Exception) {
                            Log.e("NetworkAffinity", e.message, e)
                            if (continuation.isActive)
                                continuation.resumeWithException(e)
                        }
                    }
                }
            )
        }
        catch (e: Exception) {
            // If registration throws, the caller gets the exception instead of staying suspended.
            Log.e("NetworkAffinity", e.message, e)
            if (continuation.isActive)
                continuation.resumeWithException(e)
        }
    }
}
