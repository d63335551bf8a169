package com.zalnotec.instore.tcp

import android.os.Handler
import android.util.Log

import com.zalnotec.instore.tcp.model.ErrorMessage

import java.io.IOException
import java.io.PrintWriter
import java.net.Socket

/**
 * One instance per outgoing message; reports SEND_RESULT_SUCCESS with callbackUid or SEND_RESULT_FAIL
 * with an ErrorMessage.
 */
class SocketMessageWriter(
    private val handler: Handler,
    private val callbackUid: String,
    private val socket: Socket,
    private val message: String
) : Runnable {

    override fun run() {
        try {
            if (socket.isClosed) {
                val errorMessage = ErrorMessage(callbackUid, "Attempted to send message but socket is closed.")
                Log.d(Config.TAG, errorMessage.message)
                val msg = handler.obtainMessage(TcpSocket.SEND_RESULT_FAIL, errorMessage)
                handler.sendMessage(msg)
                // Returning here keeps a closed socket from also posting success.
                return
            }

            val socketOutputStream = socket.getOutputStream()
            // autoFlush makes println push the line out at once; the writer is left open because
            // closing it would close the socket.
            val printWriter = PrintWriter(socketOutputStream, true)
            printWriter.println(message)
            // PrintWriter keeps write errors to itself; checkError reports a message that was lost.
            if (printWriter.checkError()) throw IOException("The message could not be written")

            val msg = handler.obtainMessage(TcpSocket.SEND_RESULT_SUCCESS, callbackUid)
            handler.sendMessage(msg)

        } catch (e: Exception) {
            val errorMessage = ErrorMessage(callbackUid, "Send exception: $e")
            Log.e(Config.TAG, errorMessage.message, e)
            val msg = handler.obtainMessage(TcpSocket.SEND_RESULT_FAIL, errorMessage)
            handler.sendMessage(msg)
        }
    }
}
