/*
 * Holds the username, password and customer code that Rs2Client renders into each request, with
 * TestAccount as its default.
 */
package com.zalnotec.instore.kardreader.magtek.common.rs2

data class Rs2AccountInfo(
    val username: String,
    val password: String,
    val customerCode: String
)

val TestAccount = Rs2AccountInfo(
    username = "rs2-test-user@vendor.example",
    password = "PASSWORD_PLACEHOLDER",
    customerCode = "CUSTOMER_CODE_PLACEHOLDER"
)
