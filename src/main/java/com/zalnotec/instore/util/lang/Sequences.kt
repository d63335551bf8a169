/*
 * Lazily passes items through until one satisfies stopAfter, which is still yielded.
 */
package com.zalnotec.instore.util.lang

fun <T> Sequence<T>.takeUpTo(stopAfter: (T) -> Boolean): Sequence<T> {
    return sequence {
        for (item in this@takeUpTo) {
            yield(item)
            if (stopAfter(item)) break
        }
    }
}
