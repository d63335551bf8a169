package com.zalnotec.instore.system

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import com.zalnotec.instore.Plugin
import com.zalnotec.instore.system.model.InstallApkArgs
import com.zalnotec.instore.system.model.RestartApplicationArgs
import com.zalnotec.instore.util.device.device
import com.zalnotec.instore.util.result.Result
import com.zalnotec.instore.system.installApk as installApkUtil
import com.zalnotec.instore.system.restartDevice as restartDeviceUtil
import com.zalnotec.instore.system.shutdownDevice as shutdownDeviceUtil
import com.zalnotec.instore.system.enableCharging as enableChargingUtil
import kotlinx.serialization.KSerializer

/**
 * Constructing this registers the shutdown receiver on the activity, so it listens from creation.
 */
class System(private val activity: Activity) : Plugin<Action>(Config) {

    companion object {
        private const val KEEP_ALIVE_MS : Long = 5000
    }

    /**
     * On ACTION_SHUTDOWN it reports ON_SHUTDOWN, then blocks the delivering thread for
     * KEEP_ALIVE_MS (5 s) so the message can go out. After that it closes the task.
     */
    private val shutdownBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            sendSuccess(Action.ON_SHUTDOWN)
            // Wait a few seconds for the message to be sent.
            // Note that there's no guarantee that this will work.
            Thread.sleep(KEEP_ALIVE_MS)
            activity.finishAndRemoveTask()
        }
    }

    private val shutdownIntentFilter = IntentFilter(Intent.ACTION_SHUTDOWN)

    init {
        activity.registerReceiver(shutdownBroadcastReceiver, shutdownIntentFilter)
    }

    override fun cleanUp() {
        super.cleanUp()
        activity.unregisterReceiver(shutdownBroadcastReceiver)
    }

    override val actionSerializer: KSerializer<Action> get() {
        return Action.serializer()
    }

    /**
     * Attempt to install apk.
     * @param filename absolute file path
     * @param callbackUid optionally added in bridge
     */
    private fun installApk(filename: String, callbackUid: String) {
        // Success or failure goes back under the same callbackUid; a failure carries the
        // Result.Error message.
        installApkUtil(filename).apply {
            when (this) {
                is Result.Ok -> sendSuccess(Action.INSTALL_APK, callbackUid = callbackUid)
                is Result.Error -> sendFailure(Action.INSTALL_APK, msg, callbackUid)
            }
        }
    }

    /**
     * Restart the application.
     */
    private fun restartApplication(delayMs: Int? = null) {
        activity.applicationContext.restart(delayMs, activity)
    }

    /**
     * Restarts the device.
     */
    private fun restartDevice() {
        Log.d(Config.TAG, "triggering reboot")
        // The task is closed before the reboot command is issued.
        activity.finishAndRemoveTask()
        restartDeviceUtil()
    }

    /**
     * Shutdown the device.
     */
    private fun shutdownDevice() {
        Log.d(Config.TAG, "triggering shutdown")
        shutdownDeviceUtil()
    }

    private fun enableCharging(callbackUid: String) {
        Log.d(Config.TAG, "triggering enable charging")
        // The Result.Error message from the toggle is forwarded to the caller unchanged.
        enableChargingUtil().apply {
            when (this) {
                is Result.Ok -> sendSuccess(Action.ENABLE_CHARGING, null, callbackUid)
                is Result.Error -> sendFailure(Action.ENABLE_CHARGING, msg, callbackUid)
            }
        }
    }

    /**
     * Parse the message, run the corresponding function, and return an error on failure.
     *
     * @param action Action type to perform. Must be one defined in [Action].
     * @param data Metadata associated with the action, decoded when needed.
     * @param callbackUid Optional uid if associated with js callback
     */
    override fun handleAction(action: Action, data: String?, callbackUid: String?) {
        // INSTALL_APK and RESTART_APPLICATION need non-null data. INSTALL_APK and ENABLE_CHARGING
        // need a non-null callbackUid. Otherwise "!!" throws, and malformed data throws when
        // decoded.
        when (action) {
            Action.INSTALL_APK -> {
                val args = json.decodeFromString(InstallApkArgs.serializer(), data!!)
                val filename = args.filename
                installApk(filename, callbackUid!!)
            }
            Action.RESTART_APPLICATION -> {
                val args = json.decodeFromString(RestartApplicationArgs.serializer(), data!!)
                restartApplication(args.delayMs)
            }
            Action.RESTART_DEVICE -> restartDevice()
            Action.SHUTDOWN_DEVICE -> shutdownDevice()
            Action.ENABLE_CHARGING -> enableCharging(callbackUid!!)
            else -> Unit
        }
    }

    /**
     * Device-specific overrides are applied once the plugin has initialized.
     */
    override fun postInitialize() {
        Log.d(Config.TAG, "Override postInitialize")
        device.applySystemOverrides()
    }
}
