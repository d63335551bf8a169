package com.zalnotec.instore.kardreader.magtek.common

/**
 * Only these three result codes are named; other values have no name.
 */
internal const val COMMAND_RESULT_OK = 0

internal const val COMMAND_RESULT_ERROR = 9

internal const val COMMAND_RESULT_BUSY = 15
