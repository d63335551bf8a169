package com.zalnotec.instore.util

fun jsQuote(s: String): String {
    // Single-quoted JavaScript literal with backslashes and single quotes escaped.
    return "'${s.replace("\\", "\\\\").replace("'", "\\\'")}'"
}

/**
 * Closes the quote, adds a double-quoted quote, and reopens: it's becomes 'it'"'"'s'.
 */
fun shellQuote(s: String): String {
    return "'${s.replace("'", "'\"'\"'")}'"
}
