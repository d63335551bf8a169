package com.zalnotec.instore.util.io

import com.zalnotec.instore.util.device.device
import com.zalnotec.instore.util.result.Result
import com.zalnotec.instore.util.shellQuote

/**
 * Read a file in [path] as a shell elevated command, like `cat $path`
 *
 * If the command fails or its output is empty, return null
 * If the conversion to Int fails, will crash
 */
fun readSysInt(path: String): Int? {
    // Quoting keeps spaces or shell characters in the path as one argument to cat.
    val command = "cat ${shellQuote(path)}"

    return when (val result = device.executeElevated(command)) {
        is Result.Ok -> {
            // Empty output gives null, but a non-numeric first line throws NumberFormatException.
            if (result.item.output.isEmpty()) {
                null
            } else {
                // First output line
                result.item.output.split("\n")[0].toInt()
            }
        }
        else -> {
            // Any non-Ok result returns null.
            null
        }
    }
}
