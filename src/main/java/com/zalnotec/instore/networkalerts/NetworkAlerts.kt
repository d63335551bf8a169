/*
 * Turns Android Wi-Fi system broadcasts into JSON messages for the plugin host. On construction it
 * registers two receivers. One reports Wi-Fi turning on or off as a WifiEnabled payload under
 * WIFI_ENABLED_TOGGLE_CALLBACK. The other reports each RSSI change, with a derived signal level,
 * as an RssiUpdate under RSSI_UPDATED_CALLBACK. Those pushed reports carry no callback id, while a
 * GET_WIFI_ENABLED request arriving through handleAction is answered with the caller's
 * callbackUid. cleanUp unregisters both receivers.
 */
package com.zalnotec.instore.networkalerts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiManager
import com.zalnotec.instore.Plugin
import com.zalnotec.instore.networkalerts.model.RssiUpdate
import com.zalnotec.instore.networkalerts.model.WifiEnabled
import com.zalnotec.instore.systemstats.util.calculateSignalLevel
import kotlinx.serialization.KSerializer
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class NetworkAlerts : Plugin<Action>(Config), KoinComponent {
    private val context: Context by inject()
    val wifiManager: WifiManager =
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    val wifiEnabledReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only the two settled states are reported; transitional states such as
            // WIFI_STATE_ENABLING, or a missing extra (which defaults to WIFI_STATE_UNKNOWN), send
            // nothing.
            when (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN)) {
                WifiManager.WIFI_STATE_DISABLED -> {
                    reportWifiToggled(false)
                }
                WifiManager.WIFI_STATE_ENABLED -> {
                    reportWifiToggled(true)
                }
            }
        }
    }

    val rssiReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // If the extra is absent, Int.MIN_VALUE is passed through unchanged.
            val newRssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, Int.MIN_VALUE)
            reportRssiChanged(newRssi)
        }
    }

    /**
     * Property initializers and init blocks run in textual order, so both receivers already exist
     * here; moving this block above them would register null receivers.
     */
    init {
        val wifiEnabledIntentFilter = IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION)
        context.registerReceiver(wifiEnabledReceiver, wifiEnabledIntentFilter)

        val rssiIntentFilter = IntentFilter(WifiManager.RSSI_CHANGED_ACTION)
        context.registerReceiver(rssiReceiver, rssiIntentFilter)
    }

    private fun reportWifiToggled(value: Boolean) {
        val wifiEnabled = WifiEnabled(enabled = value)
        sendSuccess(
            Action.WIFI_ENABLED_TOGGLE_CALLBACK,
            json.encodeToString(WifiEnabled.serializer(), wifiEnabled)
        )
    }

    private fun getIsWifiEnabled(callbackUid: String) {
        // Reads the live state at request time instead of relying on the last broadcast seen.
        val wifiEnabled = WifiEnabled(enabled = wifiManager.isWifiEnabled)
        sendSuccess(
            Action.GET_WIFI_ENABLED,
            json.encodeToString(WifiEnabled.serializer(), wifiEnabled),
            callbackUid
        )
    }

    private fun reportRssiChanged(rssi: Int) {
        val signalLevel = calculateSignalLevel(rssi)
        val rssiUpdate = RssiUpdate(rssi, signalLevel)

        sendSuccess(
            Action.RSSI_UPDATED_CALLBACK,
            json.encodeToString(RssiUpdate.serializer(), rssiUpdate)
        )
    }

    /**
     * Undoes both registrations made in init.
     */
    override fun cleanUp() {
        context.unregisterReceiver(wifiEnabledReceiver)
        context.unregisterReceiver(rssiReceiver)
    }

    override val actionSerializer: KSerializer<Action> get() {
        return Action.serializer()
    }

    override fun handleAction(action: Action, data: String?, callbackUid: String?) {
        when (action) {
            // A null callbackUid throws NullPointerException here; every other action is ignored.
            Action.GET_WIFI_ENABLED -> getIsWifiEnabled(callbackUid!!)
            else -> {}
        }
    }
}
