/*
 * Runs one TCP client socket per instance: it opens, listens on, sends over and closes that
 * socket, and answers each action through sendSuccess or sendFailure. Connecting and writing run
 * on the IO dispatcher. SocketMessageWriter and SocketMessageListener report back by posting
 * Messages to two main-looper Handlers, which turn message codes into callbacks. The socket, its
 * shared reader and the current listener are mutable fields shared by all actions. OPEN must come
 * first, since SEND and LISTEN return without any callback while no socket exists.
 */
package com.zalnotec.instore.tcp

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log

import com.zalnotec.instore.Plugin
import com.zalnotec.instore.tcp.model.ErrorMessage
import com.zalnotec.instore.tcp.model.OpenArgs
import com.zalnotec.instore.tcp.model.SendArgs
import com.zalnotec.instore.tcp.model.SocketMessage

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.Socket

import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer

import org.koin.core.context.loadKoinModules

class TcpSocket : Plugin<Action>(Config) {

    private var bufferedReader: BufferedReader? = null

    private var socket: Socket? = null

    private var socketListener: SocketMessageListener? = null

    @Suppress("UNCHECKED_CAST")
    private val writerHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                SEND_RESULT_SUCCESS -> sendSuccess(Action.SEND, callbackUid = msg.obj as String)
                SEND_RESULT_FAIL -> {
                    val errorMessage = msg.obj as ErrorMessage
                    sendFailure(Action.SEND, reason = errorMessage.message, callbackUid = errorMessage.callbackUid)
                }
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private val listenerHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                MESSAGE -> {
                    val messageResultString = json.encodeToString(
                        SocketMessage.serializer(),
                        msg.obj as SocketMessage
                    )
                    sendSuccess(Action.LISTEN, data = messageResultString)
                }
                MESSAGE_FAIL -> sendFailure(Action.LISTEN, reason = msg.obj as String)
            }
        }
    }

    override val actionSerializer: KSerializer<Action> =
        Action.serializer()

    override fun handleAction(action: Action, data: String?, callbackUid: String?) {
        when (action) {
            Action.OPEN -> {
                // The non-null assertions below rely on this check. Decoding runs on the calling
                // thread, so malformed JSON throws out of handleAction.
                if (!isArgsValid(action, data, callbackUid)) return

                val args = json.decodeFromString(OpenArgs.serializer(), data!!)

                openSocket(args, callbackUid!!)
            }
            Action.LISTEN -> {
                startListening()
            }
            Action.SEND -> {
                if (!isArgsValid(action, data, callbackUid)) return

                val args = json.decodeFromString(SendArgs.serializer(), data!!)

                send(args, callbackUid!!)
            }
            Action.CLOSE -> {
                closeSocket()
            }
        }
    }

    /**
     * If no socket exists, the coroutine ends without reporting anything. Otherwise the writer
     * posts its result through writerHandler using the given uid.
     */
    private fun send(args: SendArgs, callbackUid: String) =
        scope.launch(context = dispatchers.io) {
            socket ?: return@launch
            SocketMessageWriter(writerHandler, callbackUid, socket!!, args.message).run()
        }

    private fun startListening() {
        socket ?: return

        try {
            // Stopping the old listener first keeps a single listener per socket. The reader is
            // kept across calls so data it has already buffered is not lost.
            closeListener()
            if (bufferedReader == null) {
                bufferedReader = BufferedReader(InputStreamReader(socket?.getInputStream()))
            }
            socketListener = SocketMessageListener(listenerHandler, bufferedReader!!, socket!!)
            socketListener!!.start()
        } catch (e: Exception) {
            val errorMessage = "Attempting to start listening failed with: $e"
            Log.e(Config.TAG, errorMessage, e)
            sendFailure(Action.LISTEN, reason = errorMessage)
        }
    }

    private fun openSocket(args: OpenArgs, callbackUid: String) {
        // Any existing socket is closed first, which also sends a CLOSE success before the OPEN
        // result.
        closeSocket()

        scope.launch(context = dispatchers.io) {
            try {
                socket = Socket()
                // Blocks for up to SOCKET_TIMEOUT milliseconds (60 s). A timeout raises
                // SocketTimeoutException, an IOException, so it is reported as an OPEN failure.
                socket?.connect(InetSocketAddress(args.address, args.port), SOCKET_TIMEOUT)
                withContext(dispatchers.main) {
                    sendSuccess(Action.OPEN, callbackUid = callbackUid)
                }
            } catch (e: IOException) {
                val errorMessage = "Attempting to open socket failed with: $e"
                Log.e(Config.TAG, errorMessage, e)

                withContext(dispatchers.main) {
                    sendFailure(Action.OPEN, reason = errorMessage, callbackUid = callbackUid)
                }
            }
        }
    }

    private fun closeListener() {
        socketListener?.interrupt()
        socketListener = null
    }

    private fun closeSocket() {
        try {
            closeListener()
            // When socket is null this check is also true, and the safe call then does nothing.
            if (socket?.isClosed != true) {
                socket?.close()
            }
            socket = null
            bufferedReader = null
        } catch (e: Exception) {
            Log.e(Config.TAG, "attempting to close socket failed: $e", e)
        }
        // CLOSE success is sent even if closing threw or no socket existed.
        sendSuccess(Action.CLOSE)
    }

    companion object {
        /**
         * These codes are the Message.what values the two Handlers switch on.
         */
        const val SEND_RESULT_SUCCESS = 223
        const val SEND_RESULT_FAIL = 224
        const val MESSAGE = 225
        const val MESSAGE_FAIL = 226
        const val SOCKET_TIMEOUT = 60000

        fun create(): TcpSocket {
            // tcpModule is loaded into Koin before the plugin is constructed.
            loadKoinModules(tcpModule)
            return TcpSocket()
        }
    }
}
