/*
 * Drives the LED on a PAX terminal through the POSLink wrapper: every animation request just
 * switches the LED on and clear switches it off, while setup and teardown do nothing.
 */
package com.zalnotec.instore.ledcontroller.pax

import android.content.Context
import com.zalnotec.instore.ledcontroller.LedControllerStrategy
import com.zalnotec.instore.ledcontroller.model.Animation
import com.zalnotec.instore.util.io.pos.pax.POSLink
import com.pax.poslink.exceptions.PaxIccException
import java.lang.ref.WeakReference

class PaxLedController(context: Context, private val posLink: POSLink) : LedControllerStrategy {
    private val context: WeakReference<Context> = WeakReference(context)

    override fun initialize() {
    }

    override fun cleanUp() {
    }

    @Throws(PaxIccException::class)
    override suspend fun playAnimation(animation: Animation) {
        // The animation argument is ignored, so any value lights the LED the same way.
        posLink.setLed(true)
    }

    @Throws(PaxIccException::class)
    override suspend fun clear() {
        posLink.setLed(false)
    }
}
