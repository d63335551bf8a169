/*
 * Answers a device-info request on an I/O coroutine by collecting the Android ID, OS release,
 * model, screen width and a serial number, then sends them back as JSON with the caller's callback
 * id. The serial comes from an elevated getprop shell call, or from the Android ID if that fails.
 * The first serial stored in props is reported in place of the current one. create() loads the
 * Koin module before building the plugin.
 */
package com.zalnotec.instore.device

import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.provider.Settings
import android.util.Log

import com.zalnotec.instore.Plugin
import com.zalnotec.instore.device.model.DeviceInfo
import com.zalnotec.instore.prop.model.PropName
import com.zalnotec.instore.util.PropUtils
import com.zalnotec.instore.util.device.device
import com.zalnotec.instore.util.result.Result

import kotlinx.coroutines.launch

import org.koin.core.component.inject
import org.koin.core.context.loadKoinModules

class Device : Plugin<Action>(Config) {

    private val context by inject<Context>()
    private val propUtils by inject<PropUtils>()

    companion object {
        const val TAG = "Device"
        const val ALERTED = "alerted"
        const val PLATFORM_ANDROID = "Android"

        // Loads the module first so that the lazy injections in the new instance can resolve.
        fun create(): Device {
            loadKoinModules(DeviceModule)
            return Device()
        }
    }

    override val actionSerializer = Action.serializer()

    /**
     * Returns the launched Job at once. The reply is sent later through sendSuccess, not returned.
     */
    private fun getDeviceInfo(callbackUid: String?) = scope.launch(dispatchers.io) {
        val uuid = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val version = Build.VERSION.RELEASE
        val platform = PLATFORM_ANDROID
        val model = Build.MODEL
        val serialCurrent = getSerial()
        var serialPersist: String
        val pointOfSaleId = ""
        // Width in pixels from the system display metrics, sent as the screen resolution.
        val deviceWidth = Resources.getSystem().displayMetrics.widthPixels

        // The first serial ever recorded is kept as the persistent one
        try {
            serialPersist = propUtils.getProp(PropName.SERIAL_PERSIST)
            // The current serial is written on every call, before the persistent value is checked.
            propUtils.setProp(PropName.SERIAL_CURRENT, serialCurrent)
            if (serialPersist.isEmpty()) {
                propUtils.setProp(PropName.SERIAL_PERSIST, serialCurrent)
                serialPersist = serialCurrent
            }
        } catch (ex: Exception) {
            // A failure reading or writing props still gives a reply, with the current serial
            // reported as the persistent one.
            Log.e(TAG, ex.message, ex)
            serialPersist = serialCurrent
        }

        val deviceInfo = DeviceInfo(
            uuid = uuid,
            version = version,
            platform = platform,
            model = model,
            serial = serialPersist,
            pointOfSaleId = pointOfSaleId,
            screenResolution = deviceWidth
        )

        sendSuccess(
            action = Action.GET_DEVICE_INFO,
            data = json.encodeToString(DeviceInfo.serializer(), deviceInfo),
            callbackUid = callbackUid
        )
    }

    /**
     * An error result or any exception falls back to the Android ID, so the method does not throw
     * from these steps.
     */
    private fun getSerial(): String {
        return try {
            val result = device.executeElevated("getprop ro.serialno")
            when (result) {
                is Result.Ok -> {
                    Log.d(TAG, "Serial number retrieved from shell command: ${result.item.output}")
                    result.item.output
                }
                is Result.Error -> throw Exception(result.msg)
            }
        } catch (ex: Exception) {
            Log.w(TAG, "Unable to retrieve serial number. Fallback to ANDROID_ID", ex)
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }
    }

    override fun handleAction(action: Action, data: String?, callbackUid: String?) {
        when (action) {
            // The data argument is ignored; only the callback id is passed on, so the reply can be
            // matched to its request.
            Action.GET_DEVICE_INFO -> getDeviceInfo(callbackUid)
        }
    }
}
