package com.zalnotec.instore.battery

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.zalnotec.instore.Plugin
import com.zalnotec.instore.battery.Action.REGISTER_BATTERY_STATUS
import com.zalnotec.instore.battery.model.BatteryStatus
import kotlinx.serialization.KSerializer
import org.koin.core.component.inject

/**
 * Monitor the battery and report status changes
 */
class Battery : Plugin<Action>(Config) {

    /** The Android Context */
    private val context by inject<Context>()

    /** The BroadcastReceiver to receive battery events from the OS */
    private val batteryBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateBatteryStatus(intent.batteryStatus())
        }
    }

    /** The IntentFilter to receive battery events from the OS */
    private val batteryIntentFilter = IntentFilter().apply {
        addAction(Intent.ACTION_BATTERY_CHANGED)
    }

    private var lastStatus: BatteryStatus? = null
    private var registered = false

    /**
     * The serializer used to deserialize actions into the [Action] enum
     */
    override val actionSerializer: KSerializer<Action> = Action.serializer()

    /**
     * Creates an OS listener for battery events
     */
    private fun startBatteryStatus() {
        // ACTION_BATTERY_CHANGED is sticky, so the current status is delivered right after
        // registering.
        context.registerReceiver(batteryBroadcastReceiver, batteryIntentFilter)
        registered = true
    }

    override fun cleanUp() {
        super.cleanUp()
        if (registered) context.unregisterReceiver(batteryBroadcastReceiver)
    }

    /**
     * When any data about the battery changes, relay the new [BatteryStatus] via sendSuccess
     */
    private fun updateBatteryStatus(batteryStatus: BatteryStatus) {
        // Unchanged readings are dropped, judged by BatteryStatus equality. The first reading
        // always passes because lastStatus starts null.
        if (batteryStatus == lastStatus) return
        sendSuccess(
            REGISTER_BATTERY_STATUS,
            json.encodeToString(BatteryStatus.serializer(), batteryStatus)
        )
        // This is recorded only after sending, so if sending throws, the same status is sent again
        // on the next broadcast.
        lastStatus = batteryStatus
    }

    /**
     * Handle actions sent to this plugin
     */
    override fun handleAction(action: Action, data: String?, callbackUid: String?) {
        when (action) {
            REGISTER_BATTERY_STATUS -> startBatteryStatus()
        }
    }
}
