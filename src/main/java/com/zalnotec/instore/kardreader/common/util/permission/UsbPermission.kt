package com.zalnotec.instore.kardreader.common.util.permission

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

private const val ACTION_USB_PERMISSION = "com.zalnotec.instore.USB_PERMISSION"

/**
 * Asks for every device this app may not use yet, in the system's dialog, where the app can be made
 * the device's default. True when anything was asked: the reader can only be used after that, so a
 * restart is needed.
 */
fun Context.setUsbDefaultAppIfRequired(devices: List<UsbDevice>): Boolean {
    val usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
    val missing = devices.filter { !usbManager.hasPermission(it) }
    missing.forEach {
        val intent = PendingIntent.getBroadcast(this, 0, Intent(ACTION_USB_PERMISSION).setPackage(packageName), PendingIntent.FLAG_IMMUTABLE)
        usbManager.requestPermission(it, intent)
    }
    return missing.isNotEmpty()
}
