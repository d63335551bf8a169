/*
 * Sensors accepted by getTemperature; only Pegasus reads CPU, and no profile reads BATTERY.
 */
package com.zalnotec.instore.util.device

enum class SensorName {
    CPU,
    BATTERY,
}
