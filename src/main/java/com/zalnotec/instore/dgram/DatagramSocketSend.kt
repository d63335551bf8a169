/*
 * Runnable that sends message as UTF-8 bytes to address and port over the given socket, then posts
 * exactly one Message to handler. The outcome becomes the Message's what, and callbackUid becomes
 * its obj.
 */
package com.zalnotec.instore.dgram

import android.os.Handler
import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/**
 * Sends one message as a datagram; posts SEND_RESULT_SUCCESS or SEND_RESULT_FAIL with the
 * callbackUid.
 */
class DatagramSocketSend(
    private val handler: Handler,
    private val callbackUid: String,
    private val socket: DatagramSocket,
    private val message: String,
    private val address: String,
    private val port: Int
) : Runnable {

    override fun run() {
        // Every exception becomes SEND_RESULT_FAIL, including an unknown host, because
        // InetAddress.getByName resolves the address inside this block.
        val result = try {
            val bytes = message.toByteArray()
            socket.send(DatagramPacket(bytes, bytes.size, InetAddress.getByName(address), port))
            Dgram.SEND_RESULT_SUCCESS
        } catch (e: Exception) {
            Log.e(Config.TAG, "Send exception: $e", e)
            Dgram.SEND_RESULT_FAIL
        }
        handler.sendMessage(handler.obtainMessage(result, callbackUid))
    }
}
