/*
 * Activity extensions that change the window on the UI thread: one keeps the screen on, and the
 * other hides system bars through view flags and elevated shell settings.
 */
package com.zalnotec.instore.display

import android.app.Activity
import android.util.Log
import android.view.View
import android.view.WindowManager
import com.zalnotec.instore.util.device.device

fun Activity.keepAwake() {
    runOnUiThread {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}

fun Activity.immersiveMode() {
    runOnUiThread {
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        val uiOptions = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                )
        // Sticky mode lets bars that were swiped in hide again, and the layout flags keep content
        // sized as if the bars were hidden.
        window.decorView.systemUiVisibility = uiOptions
        try {
            // Resets and then sets the global policy_control value; any failure is only logged,
            // and the view flags stay applied.
            device.executeElevated("settings put global policy_control immersive.full=null")
            device.executeElevated("settings put global policy_control immersive.full=fs.cpay.debug")
        } catch (e: Exception) {
            Log.w("IMMERSIVE", "Unable to set immersive mode using shell", e)
        }
    }
}
