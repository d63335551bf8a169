package com.zalnotec.instore.tcp

import android.os.Handler
import android.util.Log

import com.zalnotec.instore.tcp.model.SocketMessage

import io.ktor.util.network.hostname
import io.ktor.util.network.port

import java.io.BufferedReader
import java.net.Socket

/**
 * Posts each received line to handler as a MESSAGE; every exit except end of stream also posts a
 * MESSAGE_FAIL.
 */
class SocketMessageListener(
    private val handler: Handler,
    private val bufferedReader: BufferedReader,
    private val socket: Socket
) : Thread() {

    override fun run() {
        try {
            // A null readLine means the peer ended the stream; the loop exits without posting MESSAGE_FAIL.
            while (true) {
                // check if message is available. blocking read.
                val message = bufferedReader.readLine() ?: break

                // check if socket is closed after the blocking read and before pushing the message on.
                if (socket.isClosed) {
                    emitMessageErrorResult("Exiting message loop because socket is closed.")
                    break
                }

                // Address and port are read per message, after the closed check, so they reflect
                // the live socket.
                val address = socket.remoteSocketAddress.hostname
                val port = socket.remoteSocketAddress.port

                try {
                    val socketMessage = SocketMessage(message, address, port)
                    val newMessage = handler.obtainMessage(TcpSocket.MESSAGE, socketMessage)
                    handler.sendMessage(newMessage)
                } catch (e: Exception) {
                    // A failed hand-off is reported but does not stop the loop.
                    emitMessageErrorResult("Exception emitting message:$e")
                }
            }
        } catch (e: Exception) {
            // An interrupt posts two MESSAGE_FAIL messages: this notice and the exception below.
            if (isInterrupted) {
                emitMessageErrorResult("Exiting message loop because listener was interrupted.")
            }
            emitMessageErrorResult("Exception in listener:$e")
        }
    }

    private fun emitMessageErrorResult(message: String) {
        Log.d(Config.TAG, message)
        handler.sendMessage(handler.obtainMessage(TcpSocket.MESSAGE_FAIL, message))
    }
}
