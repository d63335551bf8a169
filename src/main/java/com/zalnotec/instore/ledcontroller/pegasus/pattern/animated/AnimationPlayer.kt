/*
 * Contract for anything that supplies LED frames as a flow of raw byte arrays.
 */
package com.zalnotec.instore.ledcontroller.pegasus.pattern.animated

import android.content.Context
import kotlinx.coroutines.flow.Flow

interface AnimationPlayer {
    /**
     * Emits frames in order.
     */
    suspend fun frames(context: Context): Flow<ByteArray>
}
