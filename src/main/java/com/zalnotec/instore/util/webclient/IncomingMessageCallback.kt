/*
 * Called on the main thread with a page message for one plugin.
 */
package com.zalnotec.instore.util.webclient

fun interface IncomingMessageCallback {
    fun onIncomingMessageCallback(message: String)
}
