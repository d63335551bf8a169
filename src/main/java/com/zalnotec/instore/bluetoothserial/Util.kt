/*
 * Bluetooth helpers that read the adapter's MAC address with an elevated shell command, turn the
 * adapter on, and hand a device to BluetoothSerialService to connect. Failures never throw to
 * callers: they are logged under Config.TAG and come back as null or Result.Error.
 */
package com.zalnotec.instore.bluetoothserial

import android.bluetooth.BluetoothAdapter
import android.util.Log

import com.zalnotec.instore.util.device.device
import com.zalnotec.instore.util.result.Result
import com.zalnotec.instore.util.result.SimpleError

import java.util.Locale

private const val BT_MAC_ADDRESS_COMMAND = "strings /data/misc/bluedroid/bt_config.conf | grep Address"

fun getBluetoothMacAddress(): String? {
    var macAddress: String? = null
    val shellResult = device.executeElevated(BT_MAC_ADDRESS_COMMAND)
    when (shellResult) {
        is Result.Ok -> {
            try {
                // Keeps the last space-separated token of the output and uppercases it, so
                // "Address = ab:cd" gives "AB:CD".
                macAddress = shellResult.item.output.split(" ").last().toUpperCase(Locale.getDefault())
            } catch (e: Exception) {
                Log.d(Config.TAG, "Could not get mac address", e)
            }
        }
        is Result.Error -> {
            Log.d(Config.TAG, shellResult.msg)
        }
    }
    return macAddress
}

//returns true if bluetooth is enabled
fun BluetoothAdapter.enableIt(): Boolean {
    // enable() is only called when the adapter is off, and its return value reports whether
    // turning on began.
    if(!this.isEnabled) {
        return this.enable()
    }
    return true
}

fun BluetoothAdapter.connect(macAddress: String): Result<Unit, SimpleError> {
    return try {
        // getRemoteDevice throws for a malformed address, which the catch below turns into
        // Result.Error.
        val device = this.getRemoteDevice(macAddress)
        if(device != null) {
            BluetoothSerialService.connect(device)
            Result.Ok(Unit)
        } else {
            val msg = "Could not connect to $macAddress"
            Log.d(Config.TAG, msg)
            Result.Error<Unit>(msg)
        }
    } catch (e: Exception) {
        val msg = "Unable to start connecting: $e"
        Log.e(Config.TAG, msg)
        Result.Error<Unit>(msg)
    }
}
