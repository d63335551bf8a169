package com.zalnotec.instore.kardreader.magtek.common.rs2

/**
 * Credentials handed to each command's render when the request body is built.
 */
data class Rs2AccountInfo(
    val username: String,
    val password: String,
    val customerCode: String
)
