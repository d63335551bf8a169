package com.zalnotec.instore.util

/**
 * Maximum length of a log tag.
 */
val TAG_MAX_LEN = 23

/**
 * Joins as "base:subTag" and keeps the first 23 characters, so "Prop" with "x" gives "Prop:x".
 */
fun getLogTag(base: String, subTag: String? = null): String {
    return (base + (subTag?.let { ":$it" } ?: "")).take(TAG_MAX_LEN)
}
