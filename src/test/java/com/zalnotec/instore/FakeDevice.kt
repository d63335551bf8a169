package com.zalnotec.instore

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.zalnotec.instore.util.ShellCommandResult
import com.zalnotec.instore.util.device.DeviceDetails
import com.zalnotec.instore.util.device.SensorName
import com.zalnotec.instore.util.result.Result
import com.zalnotec.instore.util.result.SimpleError
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers

/**
 * A device whose elevated shell keeps props and accepts every other command, recording each one.
 * Tests put it in Koin where the code takes DeviceDetails from there.
 */
class FakeDevice(val props: MutableMap<String, String> = mutableMapOf()) : DeviceDetails {
    val commands = mutableListOf<String>()
    override val MODEL = "FAKE"
    override fun applySystemOverrides() {}
    override fun getTemperature(sensorName: SensorName) = -1
    override fun executeElevated(command: String, lineBreak: String): Result<ShellCommandResult, SimpleError> {
        commands += command
        // Words as the shell splits them, a quoted value being one word.
        val words = Regex("'([^']*)'|(\\S+)").findAll(command).map { it.groupValues[1].ifEmpty { it.groupValues[2] } }.toList()
        if (words[0] == "setprop") props[words[1]] = words[2]
        val output = if (words[0] == "getprop") props[words[1]] ?: "" else ""
        return Result.Ok(ShellCommandResult(output, "", 0))
    }

    fun install() = also { device -> loadKoinModules(module { single<DeviceDetails> { device } }) }
}

/** Plugs a USB device with these ids into the device, with permission to use it. */
fun plugUsbDevice(name: String, vendorId: Int, productId: Int) {
    val device = Shadow.newInstanceOf(UsbDevice::class.java)
    ReflectionHelpers.setField(device, "mName", name)
    ReflectionHelpers.setField(device, "mVendorId", vendorId)
    ReflectionHelpers.setField(device, "mProductId", productId)
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
}
