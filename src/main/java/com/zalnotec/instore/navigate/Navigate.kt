/*
 * Plugin that gives its Plugin base the Action serializer and, on TO_WIFI_SETTINGS, opens the
 * system Wi-Fi settings screen through the Context injected by Koin. An exception from building or
 * starting that activity is logged at debug level and not rethrown.
 */
package com.zalnotec.instore.navigate

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.Log
import com.zalnotec.instore.Plugin
import kotlinx.serialization.KSerializer
import org.koin.core.component.inject

class Navigate : Plugin<Action>(Config) {
    private val context: Context by inject()

    override val actionSerializer: KSerializer<Action> get() {
        return Action.serializer()
    }

    private fun navigateToWifiSettings() {
        try {
            val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
            // NEW_TASK lets startActivity work when the injected Context is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (exception: Exception) {
            Log.d(Config.TAG, exception.message!!)
        }
    }

    override fun handleAction(action: Action, data: String?, callbackUid: String?) {
        when (action) {
            Action.TO_WIFI_SETTINGS -> navigateToWifiSettings()
        }
    }
}
