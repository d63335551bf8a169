package com.zalnotec.instore.dgram

import android.os.Handler
import android.util.Log
import com.zalnotec.instore.dgram.model.MessageResult
import java.net.DatagramPacket
import java.net.DatagramSocket

/**
 * Posts each datagram received on socket to handler as a MESSAGE with a MessageResult; a receive
 * error ends the loop with a MESSAGE_FAIL. A datagram already received when the listener is
 * interrupted is still posted, and the loop ends after it.
 */
class DatagramSocketListener(
    private val handler: Handler,
    private val socket: DatagramSocket
) : Thread() {

    override fun run() {
        val buffer = ByteArray(MAX_DATAGRAM_SIZE)
        try {
            while (!isInterrupted) {
                val packet = DatagramPacket(buffer, buffer.size)
                // Blocks until a datagram arrives or the socket is closed.
                socket.receive(packet)
                val result = MessageResult(
                    String(packet.data, packet.offset, packet.length),
                    packet.address.hostAddress ?: "",
                    packet.port
                )
                handler.sendMessage(handler.obtainMessage(Dgram.MESSAGE, result))
            }
        } catch (e: Exception) {
            if (!isInterrupted) {
                val message = "Exception in listener: $e"
                Log.d(Config.TAG, message)
                handler.sendMessage(handler.obtainMessage(Dgram.MESSAGE_FAIL, message))
            }
        }
    }

    companion object {
        const val MAX_DATAGRAM_SIZE = 65535
    }
}
