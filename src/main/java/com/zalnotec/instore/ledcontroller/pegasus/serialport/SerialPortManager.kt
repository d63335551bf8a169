/*
 * Drives an LED controller over a USB serial port. initialize finds the device by vendor and
 * product ID, opens and configures the port, then launches a loop on the io dispatcher that takes
 * LedCommand values from the channel. Each command is turned into bytes and written to the port.
 * Animations run in their own job, which the next command cancels. Calling initialize again closes
 * the previous port and cancels the previous loop.
 */
package com.zalnotec.instore.ledcontroller.pegasus.serialport

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.util.Log
import com.felhr.usbserial.UsbSerialDevice
import com.felhr.usbserial.UsbSerialInterface
import com.felhr.utils.HexData
import com.zalnotec.instore.ledcontroller.Config
import com.zalnotec.instore.ledcontroller.model.Color
import com.zalnotec.instore.ledcontroller.model.Interface
import com.zalnotec.instore.ledcontroller.pegasus.pattern.StaticPattern
import com.zalnotec.instore.ledcontroller.pegasus.pattern.animated.AnimationPlayer
import com.zalnotec.instore.util.coroutines.IDispatchers
import com.zalnotec.instore.util.coroutines.SystemDispatchers
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.launch

class SerialPortManager(
    applicationContext: Context,
    private val channel: ReceiveChannel<LedCommand>,
    private val scope: CoroutineScope,
    private val dispatchers: IDispatchers<CoroutineDispatcher> = SystemDispatchers
) {

    companion object {
        private const val VENDOR_ID = 0x10C4
        private const val PRODUCT_ID = 0xEA60
        private const val BAUD_RATE = 115200
    }

    private var eventLoopJob: Job? = null
    private var job: Job? = null
    /**
     * Held weakly so this manager does not keep the context alive; if it is gone, playAnimation
     * returns without writing anything.
     */
    private val applicationContext = WeakReference(applicationContext)

    private var usbDevice: UsbDevice? = null
    private var connection: UsbDeviceConnection? = null
    private var serialPort: UsbSerialDevice? = null

    fun initialize(usbManager: UsbManager) {
        // The old port and loop are torn down before the lookup, so if no device is found the
        // manager has no port and no loop, and commands stay queued in the channel.
        serialPort?.close()
        eventLoopJob?.cancel()
        serialPort = null
        val device = findDevice(usbManager) ?: return
        usbDevice = device
        connection = usbManager.openDevice(device)
        val port = UsbSerialDevice.createUsbSerialDevice(device, connection)
        when {
            port == null -> {
                Log.d(Config.TAG, "serial port is null")
                // On either failure serialPort stays null and no loop is launched.
                connection?.close()
            }
            !port.open() -> {
                Log.d(Config.TAG, "serial port could not be opened")
                connection?.close()
            }
            else -> {
                Log.d(Config.TAG, "serial port opened")
                // Assigned only after open succeeds, so writes never go to a port that failed to
                // open.
                serialPort = port
                // 115200 baud, 8 data bits, 1 stop bit, no parity, no flow control, applied after
                // open.
                port.run {
                    setBaudRate(BAUD_RATE)
                    setDataBits(UsbSerialInterface.DATA_BITS_8)
                    setStopBits(UsbSerialInterface.STOP_BITS_1)
                    setParity(UsbSerialInterface.PARITY_NONE)
                    setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF)
                }

                // Launched only once the port is configured, so every command read from the
                // channel has a port to write to.
                eventLoopJob = scope.launch(dispatchers.io) {
                    eventLoop()
                }
            }
        }
    }

    private suspend fun eventLoop() {
        // Iterating, unlike consumeEach, leaves the channel open when this loop is cancelled, so
        // the loop of a later initialize still receives commands.
        for (command in channel) {
            // Each new command stops any animation still playing.
            job?.cancel()
            job = null
            when (command) {
                is LedCommand.ShowColor -> showColor(command.color, command.iface)
                is LedCommand.Clear -> clear()
                is LedCommand.PlayAnimation -> job = scope.launch(dispatchers.io) {
                    playAnimation(command.animationPlayer)
                }
            }
        }
    }

    private fun showColor(color: Color, iface: Interface) {
        val command = StaticPattern(color, iface).createCommand()
        Log.d(Config.TAG, "Show Color Command: ${HexData.hexToString(command)}")
        // The safe call turns a write without an open port into a no-op.
        serialPort?.write(command)
    }

    private fun clear() {
        // Clearing shows the "nothing" colour on every interface.
        val command = StaticPattern(Color.nothing(), Interface.ALL).createCommand()
        Log.d(Config.TAG, "Clear Command: ${HexData.hexToString(command)}")
        serialPort?.write(command)
    }

    private suspend fun playAnimation(animationPlayer: AnimationPlayer) {
        val ctx = applicationContext.get() ?: return
        val frames = animationPlayer.frames(ctx)
        // Each frame is written as it is emitted; cancelling job stops the collection and with it
        // the animation.
        frames.collect { frame ->
            serialPort?.write(frame)
        }
    }

    /**
     * Returns the first device whose IDs both match, or null, which makes initialize return early.
     */
    private fun findDevice(usbManager: UsbManager): UsbDevice? =
        usbManager.deviceList.values
            .filter { it.vendorId == VENDOR_ID && it.productId == PRODUCT_ID }
            .firstOrNull()
}
