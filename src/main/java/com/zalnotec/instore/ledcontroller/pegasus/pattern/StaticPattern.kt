package com.zalnotec.instore.ledcontroller.pegasus.pattern

import com.zalnotec.instore.ledcontroller.model.Color
import com.zalnotec.instore.ledcontroller.model.Interface

/**
 * Represents a very basic static pattern to be shown on the LEDs.
 */
class StaticPattern(
    private val color: Color,
    private val iface: Interface,
    private val brightness: Int = DEFAULT_BRIGHTNESS,
) {
    /**
     * LEDs 0–56 (57 LEDs) belong to swipe and 57–69 (13 LEDs) to dip. ALL covers all 70.
     */
    private fun getRange(): IntRange {
        return when (iface) {
            Interface.ALL -> (0 until 70)
            Interface.SWIPE -> 0 until 57
            Interface.DIP -> 57 until 70
        }
    }

    /**
     * LED Command frame
     * 4 byte start frame - 0x0, 0x0, 0x0, 0x0
     * 70*4 bytes of data
     * 4 byte end frame - 0xff, 0xff, 0xff, 0xff
     *
     * Each LED requires 4 bytes
     * Byte 1: 0xe0 (header) | brightness (0..31 or 0x0..0x1f)
     * Byte 2: Blue (0..255 or 0x0..0xff)
     * Byte 3: Green (0..255 or 0x0..0xff)
     * Byte 4: Red (0..255 or 0x0..0xff)
     */
    fun createCommand(): ByteArray {
        // 70 leds * 4 bytes per led + 4 start bytes + 4 end bytes = bytesToAllocate
        val bytesToAllocate = (70 * 4) + 4 + 4
        // 70 * 4 + 4 + 4 = 288 bytes: start frame at 0–3, LED data at 4–283, end frame at 284–287.
        val command = ByteArray(bytesToAllocate).apply {
            // first 4 bytes of the led command indicate the start of the led frame data.
            for (i in 0..3) {
                this[i] = 0x0
            }
            // last 4 bytes of the led command indicate the end of the led frame data.
            for (i in (bytesToAllocate - 4) .. (bytesToAllocate - 1)) {
                this[i] = 0xff.toByte()
            }
        }

        val range = getRange()

        // 70 leds
        for (ledNum in (0 until 70)) {
            // LEDs outside the range get zero brightness and colour, so every command sets all 70
            // LEDs and only the chosen interface lights.
            val bright = if (ledNum in range) brightness else 0
            val blue = if (ledNum in range) color.blue else 0
            val green = if (ledNum in range) color.green else 0
            val red = if (ledNum in range) color.red else 0
            // For example, LED 0 starts at byte 4 and LED 69 at byte 280.
            val ledOffset = 4 + (ledNum * 4) // need to jump to the correct start position of this led data point
            // set LED values.
            // header (top 3 bits, so 0b11100000) | brightness (last 5 bits).
            command[ledOffset] = (0b11100000 or bright).toByte()
            // Masking keeps the low 8 bits. toByte then turns values above 127 into negative Bytes
            // with the same bit pattern.
            command[ledOffset + 1] = (blue and 0xFF).toByte()
            command[ledOffset + 2] = (green and 0xFF).toByte()
            command[ledOffset + 3] = (red and 0xFF).toByte()
        }
        return command
    }

    companion object {
        private const val DEFAULT_BRIGHTNESS = 153
    }
}
