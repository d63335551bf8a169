/*
 * Wraps the Rs2Error from a failed API call and includes it in the exception message.
 */
package com.zalnotec.instore.kardreader.magtek.common.firmware.internal.exceptions

import com.zalnotec.instore.kardreader.magtek.common.rs2.Rs2Error

internal class ApiException constructor(
    val result: Rs2Error,
) : InternalException(
    message = "API call failed: $result",
)
