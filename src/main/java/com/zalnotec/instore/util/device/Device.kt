/*
 * Chooses the DeviceDetails profile matching Build.MODEL on each read, falling back to
 * DefaultDevice.
 */
package com.zalnotec.instore.util.device

import android.os.Build

val device: DeviceDetails
    get() = when (Build.MODEL) {
        A920.MODEL -> A920
        Pegasus.MODEL -> Pegasus
        Chimera.MODEL -> Chimera
        else -> DefaultDevice
    }

const val SENSOR_VALUE_UNAVAILABLE: Int = -1
