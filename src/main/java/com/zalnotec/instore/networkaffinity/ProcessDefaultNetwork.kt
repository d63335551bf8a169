/*
 * Default implementation passed to NetworkAffinity. It forwards to the static, deprecated
 * ConnectivityManager calls that read and set the network the whole process is bound to.
 */
package com.zalnotec.instore.networkaffinity

import android.net.ConnectivityManager
import android.net.Network

object ProcessDefaultNetwork : IProcessDefaultNetwork {
    @Suppress("DEPRECATION")
    override fun get(): Network? {
        return ConnectivityManager.getProcessDefaultNetwork()
    }

    @Suppress("DEPRECATION")
    override fun set(network: Network?): Boolean {
        return ConnectivityManager.setProcessDefaultNetwork(network)
    }
}
