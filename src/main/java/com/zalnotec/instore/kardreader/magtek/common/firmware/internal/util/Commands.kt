package com.zalnotec.instore.kardreader.magtek.common.firmware.internal.util

import com.zalnotec.instore.kardreader.magtek.common.CommandError
import com.zalnotec.instore.kardreader.magtek.common.MTSCRAWrapper
import com.zalnotec.instore.kardreader.magtek.common.firmware.internal.exceptions.CommandException
import com.zalnotec.instore.kardreader.magtek.common.rs2.commands.model.response.DeviceCommand
import com.zalnotec.instore.kardreader.magtek.common.rs2.commands.model.response.DeviceCommandType
import com.zalnotec.instore.util.result.Result

/**
 * The command type picks the wrapper call, and both calls take the command value and return the
 * same Result type.
 */
internal suspend fun MTSCRAWrapper.runDeviceCommand(
    command: DeviceCommand,
): Result<String, CommandError> = when (command.type) {
    DeviceCommandType.NORMAL -> this::runCommand
    DeviceCommandType.EXTENDED -> this::runExtendedCommand
}(command.value)

/**
 * If [Result.Error], this will throw a [CommandException]
 *
 * If [Result.Error] with a [CommandError.Timeout] value
 * and [allowTimeouts] is `true`
 * then it will only bubble up the error, allowing the
 * implementers to know that we timed out
 *
 * If [Result.Ok], it will check whether the `result`
 * is considered a success if [throwUpdateErrors] is `true` (default)
 *
 * @param throwUpdateErrors Whether we allow update errors to be thrown or not
 * @param allowTimeouts Whether [CommandError.Timeout]s should be thrown or not
 * @param extended Whether the [Result.Ok] should be treated as the extended variant of normal updates.
 */
@Throws(CommandException::class)
internal fun Result<String, CommandError>.throwIfNecessary(
    throwUpdateErrors: Boolean = true,
    allowTimeouts: Boolean = false,
    extended: Boolean = false,
): Result<String, CommandError> =
    when (val result = this) {
        is Result.Ok -> {
            result.value.apply {
                // An empty response always fails this check. A normal response must start with
                // "00" and an extended one with "0000", so "0012" passes only as normal.
                if (throwUpdateErrors && !isValidUpdateResponse(extended)) {
                    throw CommandException("Update command returned error response $this")
                }
            }.let { Result.Ok(it) }
        }
        is Result.Error -> result
    }.apply {
        // This second pass also covers Error inputs passed straight through. Any error throws
        // unless allowTimeouts is set and the error is exactly Timeout, which is returned as Error
        // instead.
        when (this) {
            is Result.Error -> error.apply {
                if (!allowTimeouts || this != CommandError.Timeout) {
                    throw CommandException(this)
                }
            }
            is Result.Ok -> Unit
        }
    }

private fun String.isValidUpdateResponse(
    extended: Boolean = false,
) = isNotEmpty() && startsWith(if (extended) "0000" else "00")
