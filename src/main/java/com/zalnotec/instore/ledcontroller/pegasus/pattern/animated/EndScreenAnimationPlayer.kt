/*
 * Emits each end-screen frame once, in file order, pausing 50 ms after every emit, then completes
 * without looping. The asset is read again each time the flow is collected.
 */
package com.zalnotec.instore.ledcontroller.pegasus.pattern.animated

import android.content.Context
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlin.time.Duration.Companion.milliseconds

class EndScreenAnimationPlayer : AbsAnimationPlayer() {
    override val assetFile = "end_screen.csv"
    override val delay = 50.milliseconds
    override suspend fun frames(context: Context): Flow<ByteArray> = flow {
        for (frame in readFileToDataFrames(context)) {
            emit(frame)
            // This pause also follows the last frame, so collection ends 50 ms after the final
            // emit.
            delay(delay)
        }
    }
}
