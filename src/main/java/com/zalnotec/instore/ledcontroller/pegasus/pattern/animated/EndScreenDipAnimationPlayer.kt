/*
 * Blinks one asset frame forever: 300 ms on, 200 ms off, 300 ms on, 600 ms off, giving a 1.4 s
 * cycle. The flow never completes, so collectors must cancel it.
 */
package com.zalnotec.instore.ledcontroller.pegasus.pattern.animated

import android.content.Context
import com.zalnotec.instore.ledcontroller.model.Color
import com.zalnotec.instore.ledcontroller.model.Interface
import com.zalnotec.instore.ledcontroller.pegasus.pattern.StaticPattern
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlin.time.Duration.Companion.milliseconds

class EndScreenDipAnimationPlayer : AbsAnimationPlayer() {
    override val assetFile = "dip_end_screen.csv"

    /**
     * Built once per player and reused for every off phase of the blink.
     */
    private val clear = StaticPattern(Color.nothing(), Interface.ALL, 0).createCommand()

    override suspend fun frames(context: Context): Flow<ByteArray> {
        return flow {
            // Only the first frame is used, read once per collection, so the asset needs at least
            // one frame.
            val frame = readFileToDataFrames(context)[0]
            // Blink the frame twice, then pause before repeating
            while (true) {
                emit(frame)
                delay(300.milliseconds)
                emit(clear)
                delay(200.milliseconds)
                emit(frame)
                delay(300.milliseconds)
                emit(clear)
                delay(600.milliseconds)
            }
        }
    }
}
