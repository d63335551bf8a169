/*
 * Error carrying a message, the failure type of packageResponse results.
 */
package com.zalnotec.instore.kardreader.magtek.common.rs2.commands.errors

import com.zalnotec.instore.util.result.BaseError

class ValidationError(message: String): BaseError(message)
