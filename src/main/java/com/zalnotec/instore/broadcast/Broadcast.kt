/*
 * Connects plugin actions to Android broadcasts. A SEND action decodes SendArgs from JSON and
 * broadcasts a discovery intent carrying the message. A RECEIVE action registers a receiver for
 * connect intents. postInitialize must add the connect action to the filter before startReceiver
 * registers with it, or the receiver matches nothing. Received connect data and send completions
 * are reported through sendSuccess, and cleanUp unregisters the receiver only if it was
 * registered.
 */
package com.zalnotec.instore.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import com.zalnotec.instore.Plugin
import com.zalnotec.instore.R
import com.zalnotec.instore.broadcast.model.SendActions
import com.zalnotec.instore.broadcast.model.SendArgs
import org.koin.core.component.inject

class Broadcast : Plugin<Action>(Config) {

    override val actionSerializer = Action.serializer()
    internal val context: Context by inject()
    private val broadcastIntentFilter = IntentFilter()
    /**
     * Keeps cleanUp from unregistering a receiver that was never registered.
     */
    private var receiving = false
    internal val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // If the connect extra is missing, null is reported as the received data.
            if (intent.action == context.getString(R.string.broadcast_connect_action)) {
                sendSuccess(Action.RECEIVE, getConnectActionData(intent))
            }
        }
    }

    override fun postInitialize() {
        broadcastIntentFilter.addAction(context.getString(R.string.broadcast_connect_action))
    }

    private fun getConnectActionData(intent: Intent): String? {
        return intent.getStringExtra(context.getString(R.string.broadcast_connect_extra))
    }

    internal fun startReceiver() {
        context.registerReceiver(receiver, broadcastIntentFilter)
        receiving = true
    }

    @Suppress("TooGenericExceptionCaught")
    internal fun send(args: SendArgs, callbackUid: String) {
        // Failures are only logged, so on an error no sendSuccess is issued for callbackUid.
        try {
            when (args.action) {
                SendActions.DISCOVERY -> {
                    val intent = Intent(context.getString(R.string.broadcast_discovery_action))
                    intent.putExtra(context.getString(R.string.broadcast_discovery_extra), args.message)
                    context.sendBroadcast(intent)
                    sendSuccess(Action.SEND, null, callbackUid)
                }
            }
        } catch (e: Exception) {
            Log.w(Config.TAG, "Unable to send broadcast message", e)
        }
    }

    override fun handleAction(action: Action, data: String?, callbackUid: String?) {
        when (action) {
            // SEND needs non-null data and callbackUid, because a null throws NullPointerException
            // before anything is sent.
            Action.SEND -> send(json.decodeFromString(SendArgs.serializer(), data!!), callbackUid!!)
            Action.RECEIVE -> startReceiver()
        }
    }

    override fun cleanUp() {
        super.cleanUp()
        if (receiving) context.unregisterReceiver(receiver)
    }
}
