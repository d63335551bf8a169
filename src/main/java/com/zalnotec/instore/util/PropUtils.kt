/*
 * Reads and writes Android system properties by running getprop and setprop through the device's
 * elevated shell. Both methods log the command. When the shell call fails they log the error text
 * and throw a plain Exception instead of returning a Result, so callers must catch it.
 */
package com.zalnotec.instore.util

import android.util.Log
import com.zalnotec.instore.prop.model.PropName
import com.zalnotec.instore.util.device.DeviceDetails
import com.zalnotec.instore.util.result.Result

class PropUtils(val device: DeviceDetails) {
    companion object {
        const val TAG = "Prop"
    }

    @Throws(Exception::class)
    fun getProp(propName: PropName): String {
        Log.d(TAG, "getprop ${propName.value}")
        val result = device.executeElevated("getprop ${propName.value}")
        when (result) {
            is Result.Error -> {
                Log.e(TAG, result.msg)
                throw Exception("Failed to getprop ${propName.value}")
            }
            is Result.Ok -> {
                // The command's raw standard output is returned unchanged, with no trimming of
                // line breaks.
                return result.item.output
            }
        }
    }

    @Throws(Exception::class)
    fun setProp(propName: PropName, propValue: String) {
        Log.d(TAG, "setprop ${propName.value} $propValue")
        // The value is quoted, so the elevated shell passes it to setprop as one argument.
        when (val result = device.executeElevated("setprop ${propName.value} ${shellQuote(propValue)}")) {
            is Result.Error -> {
                Log.e(TAG, result.msg)
                throw Exception("Failed to setprop ${propName.value} to $propValue")
            }
            else -> {}
        }
    }
}
