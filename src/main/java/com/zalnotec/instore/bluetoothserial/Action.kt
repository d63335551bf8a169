/*
 * Lists serializable actions; kotlinx.serialization encodes each by its constant name, so renaming
 * one changes the encoded data.
 */
package com.zalnotec.instore.bluetoothserial

import kotlinx.serialization.Serializable

@Serializable
enum class Action {
	IS_ENABLED,
	ENABLE,
	LISTEN,
	ON_CONNECT,
	ON_DATA,
	ON_CLOSED,
	CONNECT,
	DISCONNECT,
	GET_ADDRESS,
	SEND,
	ON_STATUS_CHANGED,
}
