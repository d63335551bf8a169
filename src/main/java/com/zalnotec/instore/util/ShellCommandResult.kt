package com.zalnotec.instore.util

/**
 * Holds a finished command's captured standard output, standard error and exit code.
 */
data class ShellCommandResult(
    val output: String,
    val error: String,
    val exitValue: Int,
)
