/*
 * Reports an unexpected command response and keeps it as a string; the secondary constructor
 * accepts a CommandError and stores its toString text.
 */
package com.zalnotec.instore.kardreader.magtek.common.firmware.internal.exceptions

import com.zalnotec.instore.kardreader.magtek.common.CommandError

internal class CommandException constructor(
    val result: String,
) : InternalException(
    message = "Unexpected response from command: $result",
) {

    constructor(
        result: CommandError,
    ) : this(
        result = result.toString(),
    )
}
