/*
 * Signals that the tablet must restart before the update can continue. Unlike the base class,
 * toResult maps it to Result.Ok with REBOOT_AND_RETRY rather than to an error.
 */
package com.zalnotec.instore.kardreader.magtek.common.firmware.internal.exceptions

import com.zalnotec.instore.kardreader.magtek.common.firmware.UpdateOutcome
import com.zalnotec.instore.util.result.Result
import com.zalnotec.instore.util.result.SimpleError

internal class RebootTabletException : InternalException(
    message = "Tablet must be restarted before update can continue",
) {

    override fun toResult(): Result<UpdateOutcome, SimpleError> = Result.Ok(
        value = UpdateOutcome.REBOOT_AND_RETRY,
    )
}
