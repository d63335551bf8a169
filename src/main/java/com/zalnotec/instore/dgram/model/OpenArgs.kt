/*
 * Serializable OPEN arguments: the local port and whether to allow broadcast.
 */
package com.zalnotec.instore.dgram.model

import kotlinx.serialization.Serializable

@Serializable
class OpenArgs(val port: Int, val isBroadcast: Boolean)
