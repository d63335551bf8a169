/*
 * Plays LED animations on a device reached over USB serial by turning each request into a
 * LedCommand and sending it on a channel that SerialPortManager reads in the plugin scope.
 * Construction registers a receiver for USB attach and detach broadcasts, and an attach re-runs
 * initialize so the serial port is set up again after reconnecting. Callers should call initialize
 * once the object exists and cleanUp when done, which unregisters that receiver.
 */
package com.zalnotec.instore.ledcontroller.pegasus

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.util.Log
import com.zalnotec.instore.ledcontroller.Config
import com.zalnotec.instore.ledcontroller.LedControllerStrategy
import com.zalnotec.instore.ledcontroller.model.Animation
import com.zalnotec.instore.ledcontroller.pegasus.pattern.animated.CardReadSwipeAnimationPlayer
import com.zalnotec.instore.ledcontroller.pegasus.pattern.animated.EndScreenAnimationPlayer
import com.zalnotec.instore.ledcontroller.pegasus.pattern.animated.EndScreenDipAnimationPlayer
import com.zalnotec.instore.ledcontroller.pegasus.pattern.animated.ErrorDipAnimationPlayer
import com.zalnotec.instore.ledcontroller.pegasus.pattern.animated.ErrorSwipeAnimationPlayer
import com.zalnotec.instore.ledcontroller.pegasus.pattern.animated.ReadDipAnimationPlayer
import com.zalnotec.instore.ledcontroller.pegasus.serialport.LedCommand
import com.zalnotec.instore.ledcontroller.pegasus.serialport.SerialPortManager
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

/**
 * Creates a LedControllerStrategy instance that talks directly to the Pegasus device
 * over a USB serial port.
 * */
internal class PegasusLedController(
    context: Context,
    pluginScope: CoroutineScope,
    private val channel: Channel<LedCommand> = Channel(),
) : LedControllerStrategy {

    private val context = WeakReference(context)

    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager

    /**
     * The application context is passed so the serial manager does not hold on to the possibly
     * short-lived context given to the constructor.
     */
    private val serialPortManager = SerialPortManager(context.applicationContext, channel, pluginScope)

    /**
     * Listens for USB events and re-initializes the serial port when a
     * USB_DEVICE_ATTACHED event is received.
     */
    private val usbBroadCastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            Log.i(Config.TAG, "Got intent: $action")
            // Detach events also pass the filter but are only logged here.
            if (action == UsbManager.ACTION_USB_DEVICE_ATTACHED) {
                initialize()
            }
        }
    }

    init {
        val filter = IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        // Registration happens at construction rather than in initialize, so the receiver calling
        // initialize again never registers it twice.
        context.registerReceiver(usbBroadCastReceiver, filter)
    }

    override fun initialize() {
        serialPortManager.initialize(usbManager)
    }

    override fun cleanUp() {
        // The context is held weakly and may already be gone.
        context.get()?.unregisterReceiver(usbBroadCastReceiver)
    }

    override suspend fun playAnimation(animation: Animation) {
        // The when has no else branch, so adding a new Animation value fails to compile until a
        // player is mapped here.
        val animationPlayer = when (animation) {
            Animation.DIP -> ReadDipAnimationPlayer()
            Animation.DIP_ERROR -> ErrorDipAnimationPlayer()
            Animation.DIP_END_SCREEN -> EndScreenDipAnimationPlayer()
            Animation.SWIPE -> CardReadSwipeAnimationPlayer()
            Animation.SWIPE_ERROR -> ErrorSwipeAnimationPlayer()
            Animation.END_SCREEN -> EndScreenAnimationPlayer()
        }
        // With the default unbuffered channel, send suspends until the serial port manager takes
        // the command.
        channel.send(LedCommand.PlayAnimation(animationPlayer))
    }

    override suspend fun clear() {
        channel.send(LedCommand.Clear)
    }
}
