/*
 * Connects a Bluetooth serial link to the plugin's action channel. Incoming requests are routed by
 * handleAction to private handlers, and each handler answers through sendSuccess or sendFailure
 * tagged with the caller's callbackUid. Events that no caller asked for (adapter state changes,
 * received data, connection and close notices) come from a broadcast receiver and from
 * BluetoothSerialService callbacks set up in init, and they are sent without a callbackUid.
 * listen, send, disconnect and cleanUp all act on the one static BluetoothSerialService. cleanUp
 * undoes the receiver registration and stops the service.
 */
package com.zalnotec.instore.bluetoothserial

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import com.zalnotec.instore.Plugin
import com.zalnotec.instore.bluetoothserial.model.ConnectArgs
import com.zalnotec.instore.bluetoothserial.model.SendArgs
import com.zalnotec.instore.util.result.Result
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class BluetoothSerial : Plugin<Action>(Config), KoinComponent {
    /**
    Access to Android Context to interact with the system.
     */
    private val context by inject<Context>()

    // Get the local Bluetooth adapter
    private val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

    /**
     * Fires on every adapter state change but forwards no state, so a client that wants the new
     * value must follow up with IS_ENABLED.
     */
    private val bluetoothStatusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            sendSuccess(Action.ON_STATUS_CHANGED)
        }
    }

    private val bluetoothStateChangedFilter: IntentFilter =
            IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)

    override val actionSerializer = Action.serializer()

    /**
     * Registration happens at construction, so events start reaching the client as soon as the
     * plugin exists; the receiver registered here is the one removed in cleanUp.
     */
    init {
        // Register receiver to detect when Bluetooth status changes
        context.registerReceiver(bluetoothStatusReceiver, bluetoothStateChangedFilter)

        // Register callback for when data is received
        BluetoothSerialService.registerDataCallback(
                object : BluetoothSerialService.DataCallback {
                    override fun onData(data: ByteArray) {
                        // Empty reads are dropped, so the client never gets an ON_DATA event with
                        // an empty payload.
                        if (data.isEmpty()) {
                            return
                        }
                        // String(ByteArray) decodes with the platform default charset, which is
                        // UTF-8 on Android.
                        sendSuccess(Action.ON_DATA, String(data))
                    }
                })

        // Register callback for when connection status changes
        BluetoothSerialService.registerConnectedCallback(
                object : BluetoothSerialService.ConnectedCallback {
                    override fun connected(remoteDeviceMacAddress: String?) {
                        // A null address produces no ON_CONNECT event at all.
                        remoteDeviceMacAddress?.let { sendSuccess(Action.ON_CONNECT, it) }
                    }
                })

        // Register callback for when connection closes
        BluetoothSerialService.registerClosedCallback(
                object : BluetoothSerialService.ClosedCallback {
                    override fun closed() {
                        sendSuccess(Action.ON_CLOSED)
                    }
                })
    }

    private fun isEnabled(callbackUid: String) {
        // With no adapter this reports "false" rather than failing.
        val enabled = bluetoothAdapter?.isEnabled ?: false
        sendSuccess(Action.IS_ENABLED, enabled.toString(), callbackUid)
    }

    private fun enable(callbackUid: String) {
        // A missing adapter is reported as the string "false" through sendSuccess, not through
        // sendFailure.
        val enabled = bluetoothAdapter?.enableIt() ?: false
        sendSuccess(Action.ENABLE, enabled.toString(), callbackUid)
    }

    private fun listen(callbackUid: String) {
        try {
            BluetoothSerialService.start()
            sendSuccess(Action.LISTEN, callbackUid = callbackUid)
        } catch (e: Exception) {
            Log.e(Config.TAG, "Unable to start listening: $e")
            sendFailure(Action.LISTEN, "$e", callbackUid)
        }
    }

    /**
     * The MAC lookup runs on the IO dispatcher, and the reply is switched back to the main
     * dispatcher before it is sent.
     */
    private fun getAddress(callbackUid: String) = scope.launch(dispatchers.io) {
        val address = getBluetoothMacAddress()
        withContext(dispatchers.main) {
            if (address == null) {
                sendFailure(Action.GET_ADDRESS, "Could not get address", callbackUid)
            } else {
                sendSuccess(Action.GET_ADDRESS, address, callbackUid)
            }
        }
    }

    private fun connect(macAddress: String, callbackUid: String) {
        bluetoothAdapter?.let {
            // Result.Error carries the message that is passed straight to the client as the
            // failure text.
            when (val result = it.connect(macAddress)) {
                is Result.Ok -> {
                    sendSuccess(Action.CONNECT, callbackUid = callbackUid)
                }
                is Result.Error -> {
                    sendFailure(Action.CONNECT, result.msg, callbackUid)
                }
            }
        } ?: run {
            // Reached only when there is no adapter, because the let block always sends one reply.
            sendFailure(Action.CONNECT, "Bluetooth Adapter is null", callbackUid)
        }
    }

    private fun disconnect(callbackUid: String) {
        try {
            BluetoothSerialService.stop()
            sendSuccess(Action.DISCONNECT, callbackUid = callbackUid)
        } catch (e: Exception) {
            Log.e(Config.TAG, "Unable to disconnect: $e")
            sendFailure(Action.DISCONNECT, "$e", callbackUid)
        }
    }

    private fun send(data: ByteArray, callbackUid: String) {
        // Checking the state first makes a send while disconnected fail at once with "Not
        // connected" instead of reaching write.
        if (BluetoothSerialService.getState() != BluetoothSerialService.STATE_CONNECTED) {
            Log.d(Config.TAG, "Attempted send but not connected")
            sendFailure(Action.SEND, "Not connected", callbackUid)
            return
        }

        try {
            BluetoothSerialService.write(data)
            sendSuccess(Action.SEND, callbackUid = callbackUid)
        } catch (e: Exception) {
            Log.e(Config.TAG, "Unable to send: $e")
            sendFailure(Action.SEND, "$e", callbackUid)
        }
    }

    /**
     * Each branch uses !! on callbackUid, so a request without one throws NullPointerException;
     * CONNECT and SEND also need data, which is decoded as JSON into ConnectArgs or SendArgs.
     */
    override fun handleAction(action: Action, data: String?, callbackUid: String?) {
        when (action) {
            Action.IS_ENABLED -> {
                isEnabled(callbackUid!!)
            }
            Action.ENABLE -> {
                enable(callbackUid!!)
            }
            Action.LISTEN -> {
                listen(callbackUid!!)
            }
            Action.GET_ADDRESS -> {
                getAddress(callbackUid!!)
            }
            Action.CONNECT -> {
                val macAddress = json.decodeFromString(ConnectArgs.serializer(),
                    data!!).macAddress
                connect(macAddress, callbackUid!!)
            }
            Action.DISCONNECT -> {
                disconnect(callbackUid!!)
            }
            Action.SEND -> {
                val bytes = json.decodeFromString(SendArgs.serializer(),
                    data!!).data
                send(bytes, callbackUid!!)
            }
            else -> {
                // Some actions are just handled via callbacks defined in the constructor and do not have
                // any actions sent to this class
            }
        }
    }

    /**
     * The receiver is unregistered before the service stops, so the context no longer holds this
     * plugin's receiver.
     */
    override fun cleanUp() {
        context.unregisterReceiver(bluetoothStatusReceiver)
        BluetoothSerialService.stop()
    }
}
