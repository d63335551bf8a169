/*
 * Loads an animation from an asset CSV where each line is one frame of comma-separated byte
 * values, and replays the frames as an endless flow with a fixed pause after each frame.
 */
package com.zalnotec.instore.ledcontroller.pegasus.pattern.animated

import android.content.Context
import java.io.InputStreamReader
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

abstract class AbsAnimationPlayer : AnimationPlayer {

    protected abstract val assetFile: String
    protected open val delay: Duration = 0.milliseconds

    /**
     * Animations stored as single byte arrays for each frame in an assets csv file.
     * e.g. swipe_purple.csv
     */
    protected fun readFileToDataFrames(
        context: Context,
    ): List<ByteArray> {
        val reader = InputStreamReader(context.assets.open(assetFile))
            .buffered()

        val dataFrames = mutableListOf<ByteArray>()

        reader.useLines { lines -> lines.forEach {
            // Each value goes through Int and then toByte, so 255 becomes -1 with the same bit
            // pattern, and a non-numeric field throws NumberFormatException.
            val dataFrame = it.split(',')
                .map { num -> num.toInt().toByte() }
                .toByteArray()
            dataFrames.add(dataFrame)
        } }

        return dataFrames
    }

    override suspend fun frames(
        context: Context,
    ): Flow<ByteArray> = flow {
        // The file is read again each time the flow is collected, not once per player.
        val frames = readFileToDataFrames(context)
        // Repeats the animation until the collector stops collecting.
        while (true) {
            frames.forEach { frame ->
                emit(frame)
                delay(delay)
            }
        }
    }
}
