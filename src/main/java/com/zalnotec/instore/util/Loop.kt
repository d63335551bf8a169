package com.zalnotec.instore.util

/**
 * Just a convenience function to have something like
 *
 * ```
 * while (true) {
 *     foo()
 * }
 * ```
 *
 * be replaced with
 *
 * ```
 * loop {
 *     foo()
 * }
 * ```
 */
fun loop(block: () -> Unit): Nothing {
    // Nothing return type: this only ends through a thrown exception.
    while (true) {
        block()
    }
}
