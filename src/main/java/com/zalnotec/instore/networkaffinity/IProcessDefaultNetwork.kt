/*
 * Declares a Boolean-returning setter for a nullable Network, plus a nullable getter.
 */
package com.zalnotec.instore.networkaffinity

import android.net.Network

interface IProcessDefaultNetwork {

    fun set(network: Network?): Boolean
    fun get(): Network?

}
