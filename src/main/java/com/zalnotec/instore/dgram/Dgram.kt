/*
 * Runs one UDP socket for a plugin that receives OPEN, LISTEN, SEND and CLOSE actions as JSON and
 * answers through sendSuccess and sendFailure. The socket and its listener thread are held in
 * fields that every action shares. OPEN must come before LISTEN or SEND, and a new OPEN first
 * closes the old socket and listener. Background send and listen work posts Messages to two
 * Handlers, which turn each message code into the matching callback.
 */
package com.zalnotec.instore.dgram

import android.os.Handler
import android.os.Message
import android.util.Log
import com.zalnotec.instore.Plugin
import com.zalnotec.instore.dgram.model.MessageResult
import com.zalnotec.instore.dgram.model.OpenArgs
import com.zalnotec.instore.dgram.model.SendArgs
import java.net.DatagramSocket
import java.net.SocketException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer

class Dgram() : Plugin<Action>(Config) {

    companion object {
        /**
         * Message codes for Message.what, which the two handlers below dispatch on.
         */
        val SEND_RESULT_SUCCESS = 123
        val SEND_RESULT_FAIL = 124
        val MESSAGE = 125
        val MESSAGE_FAIL = 126
    }

    private var datagramSocket: DatagramSocket? = null
    private var datagramSocketListener: DatagramSocketListener? = null

    override val actionSerializer: KSerializer<Action>
        get() = Action.serializer()

    /**
     * Each send result carries the callbackUid in obj, so the reply reaches the caller that issued
     * it.
     */
    private val sendHandler = object: Handler() {
        override fun handleMessage(msg: Message) {
            if (msg.what == SEND_RESULT_SUCCESS) {
                sendSuccess(Action.SEND, callbackUid = msg.obj as String)
            } else if (msg.what == SEND_RESULT_FAIL) {
                sendFailure(Action.SEND, "Could not send message", msg.obj as String)
            }
        }
    }

    private val messageHandler = object: Handler() {
        override fun handleMessage(msg: Message) {
            if (msg.what == MESSAGE) {
                // A received datagram arrives as a MessageResult and is reported as JSON without a
                // callbackUid, so every packet goes to the LISTEN callback.
                val messageResultString = json.encodeToString(MessageResult.serializer(), msg.obj as MessageResult)
                sendSuccess(Action.LISTEN, messageResultString)
            } else if (msg.what == MESSAGE_FAIL) {
                sendFailure(Action.LISTEN, msg.obj as String)
            }
        }
    }

    private fun openSocket(args: OpenArgs, callbackUid: String) {
        // Closing first keeps a repeated OPEN from leaving the earlier socket bound, and if the
        // new bind fails the field stays null.
        closeSocket()

        try {
            val socket = DatagramSocket(args.port)
            socket.broadcast = args.isBroadcast
            datagramSocket = socket
            sendSuccess(Action.OPEN, callbackUid = callbackUid)
        } catch (e: SocketException) {
            val msg = "Attempting to open socket failed with: $e"
            Log.e(Config.TAG, msg, e)
            sendFailure(Action.OPEN, msg, callbackUid)
        }
    }

    private fun startListening() {
        try {
            closeListener()
            // Without a prior OPEN, datagramSocket is null and this throws, which the catch
            // reports as a LISTEN failure.
            val listener = DatagramSocketListener(messageHandler, datagramSocket!!)
            datagramSocketListener = listener
            listener.start()
        } catch (e: Exception) {
            val msg = "Attempting to start listening failed with: $e"
            Log.e(Config.TAG, msg, e)
            sendFailure(Action.LISTEN, msg)
        }
    }

    private fun send(args: SendArgs, callbackUid: String): Job {
        return scope.launch(dispatchers.io) {
            // The field is read once, so a later close setting it to null does not affect this
            // send. Without a socket the send fails.
            val socket = datagramSocket ?: run {
                // The failure goes through the handler, as the send results do, so the callback
                // runs on the handler's thread.
                sendHandler.sendMessage(sendHandler.obtainMessage(SEND_RESULT_FAIL, callbackUid))
                return@launch
            }
            DatagramSocketSend(sendHandler, callbackUid, socket, args.message, args.address, args.port).run()
        }
    }

    private fun closeSocket() {
        try {
            closeListener()
            val socket = datagramSocket
            // A socket that is already closed is not closed again, and the field is cleared in
            // either case.
            if (socket != null && !socket.isClosed) {
                socket.close()
            }
            datagramSocket = null
        } catch (e: Exception) {
            Log.e(Config.TAG, "attempting to close socket failed: $e", e)
        }
    }

    private fun closeListener() {
        datagramSocketListener?.interrupt()
        datagramSocketListener = null
    }

    override fun cleanUp() {
        super.cleanUp()
        closeSocket()
    }

    override fun handleAction(action: Action, data: String?, callbackUid: String?) {
        when (action) {
            Action.OPEN -> {
                // OPEN and SEND need both data and callbackUid, and a null in either throws here.
                val args = json.decodeFromString(OpenArgs.serializer(), data!!)
                openSocket(args, callbackUid!!)
            }
            Action.LISTEN -> startListening()
            Action.SEND -> {
                val args = json.decodeFromString(SendArgs.serializer(), data!!)
                send(args, callbackUid!!)
            }
            Action.CLOSE -> {
                // closeSocket catches its own errors, so CLOSE always reports success.
                closeSocket()
                sendSuccess(Action.CLOSE, callbackUid = callbackUid!!)
            }
            else -> {}
        }
    }
}
