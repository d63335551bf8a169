/*
 * Base exception for update failures. toResult turns it into a Result.Error whose message is the
 * exception's toString, and subclasses may override this mapping.
 */
package com.zalnotec.instore.kardreader.magtek.common.firmware.internal.exceptions

import com.zalnotec.instore.kardreader.magtek.common.firmware.UpdateOutcome
import com.zalnotec.instore.util.result.Result
import com.zalnotec.instore.util.result.SimpleError

internal open class InternalException(
    message: String,
) : Exception(message) {

    open fun toResult(): Result<UpdateOutcome, SimpleError> = Result.Error(
        message = toString(),
    )
}
