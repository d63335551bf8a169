/*
 * Maps command status codes to errors; byValue returns null for unmatched codes, never Timeout or
 * NotReady.
 */
package com.zalnotec.instore.kardreader.magtek.common

import com.zalnotec.instore.util.result.IError

enum class CommandError(val code: Int? = null) : IError {
    Error(9),
    Busy(15),
    Timeout(null),
    NotReady(null);

    companion object {
        fun byValue(code: Int) = values()
            .find { it.code?.equals(code) == true }
    }
}
