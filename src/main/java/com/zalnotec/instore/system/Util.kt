/*
 * Runs system tasks as elevated shell commands through device.executeElevated: APK install, app
 * restart, device reboot and shutdown, and a charging toggle. Install and charging turn the
 * command Result into Result<Unit, SimpleError>, while reboot and shutdown drop it. The app
 * restart chooses its path by device model.
 */
package com.zalnotec.instore.system

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.zalnotec.instore.util.device.DefaultDevice
import com.zalnotec.instore.util.device.device
import com.zalnotec.instore.util.result.Result
import com.zalnotec.instore.util.result.SimpleError
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * pm install flags: -r replaces an installed app, -d allows a version downgrade.
 */
private const val INSTALL = "pm install -r -d"
private const val LIBS = "LD_LIBRARY_PATH=/vendor/lib64:/system/lib64:/vendor/lib:/system/lib"

/**
 * Command to silently install an APK with elevated permissions.
 */
private fun getInstallCommand(file: File) = "$LIBS $INSTALL ${shellQuote(file.absolutePath)}"

/**
 * Wraps a value in single quotes so the shell passes it on as one literal argument.
 */
private fun shellQuote(value: String) = "'" + value.replace("'", "'\\''") + "'"

fun installApk(filename: String): Result<Unit, SimpleError> {
    val file = File(filename)
    // A missing file fails early, before any shell command runs.
    if (!file.exists()) {
        return Result.Error("File does not exist")
    }
    // On failure the device's message is passed on; on success the payload becomes Unit.
    return device.executeElevated(getInstallCommand(file)).run {
        when (this) {
            is Result.Ok -> Result.Ok(Unit)
            is Result.Error -> Result.Error(msg)
        }
    }
}

fun Context.restart(_delayMs: Int? = null, activity: Activity) {
    // On the default device model the restart is queued in WorkManager with a fixed 10 second
    // delay.
    if(device.MODEL == DefaultDevice.MODEL){
        val work = OneTimeWorkRequest.Builder(RestartAppWorker::class.java)
            .setInitialDelay(10L, TimeUnit.SECONDS)
            .build()
        // WorkManager is initialized with a default configuration only if it is not already, so
        // getInstance below has an instance.
        if (!WorkManager.isInitialized()) WorkManager.initialize(this, Configuration.Builder().build())
        WorkManager.getInstance(this).enqueue(work)
        activity.finishAndRemoveTask()
    } else {
        // Restart the application with a launch intent; "-S" force-stops
        // the app before starting it again
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
        val appActivity = launchIntent?.component?.className
        // A failure is only logged; the caller gets no result.
        device.executeElevated("am start -S -n $packageName/$appActivity").apply {
            if (this is Result.Error) {
                Log.w("App restart", "App restart failed $msg")
            }
        }
    }

}

fun restartDevice() {
    device.executeElevated(REBOOT_DEVICE_COMMAND)
}

fun shutdownDevice() {
    device.executeElevated(SHUTDOWN_DEVICE_COMMAND)
}

fun enableCharging(): Result<Unit, SimpleError> {
    // Charging is switched off, then on; the on step runs only after the off step succeeds. A "Not
    // Implemented" error keeps its message; other errors get fixed text naming the failed step.
    return device.executeElevated(TOGGLE_POWER_OFF).run {
        when (this) {
            is Result.Ok ->
                device.executeElevated(TOGGLE_POWER_ON).run {
                    when (this) {
                        is Result.Ok -> Result.Ok()
                        is Result.Error -> Result.Error("Failed to toggle on power")
                    }
                }
            is Result.Error ->
                if (this.msg == "Not Implemented") Result.Error(this.msg)
                else Result.Error("Failed to toggle off power")
        }
    }
}

const val DEFAULT_RESTART_DELAY_MS = 2000
private const val REBOOT_DEVICE_COMMAND = "svc power reboot"
private const val SHUTDOWN_DEVICE_COMMAND = "svc power shutdown"
/**
 * Both toggles write to the battery's charging_enabled sysfs file, 1 to enable and 0 to disable.
 */
private const val TOGGLE_POWER_ON = "cd /sys/class/power_supply/battery && echo 1 > charging_enabled"
private const val TOGGLE_POWER_OFF = "cd /sys/class/power_supply/battery && echo 0 > charging_enabled"
