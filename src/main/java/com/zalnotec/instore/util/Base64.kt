/*
 * Turns a byte array into Base64 text with Apache Commons Codec.
 */
package com.zalnotec.instore.util

import org.apache.commons.codec.binary.Base64

fun ByteArray.encodeToBase64String(): String {
    val encoded = Base64.encodeBase64(this)
    return String(encoded)
}
