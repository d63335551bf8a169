/*
 * Errors from remote-service calls, such as validation failures carrying a message and HTTP
 * failures carrying a result code.
 */
package com.zalnotec.instore.kardreader.magtek.common.rs2

import com.zalnotec.instore.util.result.BaseError

sealed class Rs2Error : BaseError() {
  data class ValidationError(override val message: String) : Rs2Error()
  data class HttpError(val resultCode: Int) : Rs2Error()
}
