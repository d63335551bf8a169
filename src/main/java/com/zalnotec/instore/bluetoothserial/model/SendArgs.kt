/*
 * Wraps a raw byte array as a kotlinx-serializable argument object.
 */
package com.zalnotec.instore.bluetoothserial.model

import kotlinx.serialization.Serializable

/**
 * Generated data-class equality compares the ByteArray by reference, not by contents.
 */
@Serializable
data class SendArgs(val data: ByteArray)
