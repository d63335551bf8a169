@file:JvmName("Rs2AccountInfoKt")

package com.zalnotec.instore.kardreader.magtek.common.rs2

/**
 * Default account that Rs2Client falls back to when none is passed.
 */
val TestAccount = Rs2AccountInfo(
    username = "rs2-test-user@vendor.example",
    password = "PASSWORD_PLACEHOLDER",
    customerCode = "CUSTOMER_CODE_PLACEHOLDER"
)
