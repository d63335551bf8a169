/*
 * Signals that the device was not detected after a restart.
 */
package com.zalnotec.instore.kardreader.magtek.common.firmware.internal.exceptions

internal class DeviceNotDetectedException : InternalException(
    message = "Device not detected after restart",
)
