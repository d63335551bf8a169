/*
 * Plugin that turns each decoded Action into a window change on the held Activity. handleAction
 * dispatches each action. Brightness and orientation changes run in try blocks and report through
 * sendSuccess or sendFailure with the caller's callbackUid, while keep-awake and immersive send no
 * reply.
 */
package com.zalnotec.instore.display

import android.app.Activity
import android.content.pm.ActivityInfo
import android.util.Log
import com.zalnotec.instore.Plugin
import kotlinx.serialization.KSerializer

class Display(private val activity: Activity) : Plugin<Action>(Config) {
    override val actionSerializer: KSerializer<Action> get() {
        return Action.serializer()
    }

    private fun setBrightness(brightnessPercent: Float, callbackUid: String) {
        Log.d(TAG, "triggering set brightness to $brightnessPercent")
        try {
            val window = activity.window
            val params = activity.window.attributes
            // The value is assigned unchanged, and the attribute uses a 0.0 to 1.0 scale, so data
            // "0.5" gives half brightness.
            params.screenBrightness = brightnessPercent
            // Writing the attributes back is what applies the change; editing params alone has no
            // effect.
            window.attributes = params
            sendSuccess(Action.SET_BRIGHTNESS, null, callbackUid)
        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
            sendFailure(Action.SET_BRIGHTNESS, e.message ?: "Unhandled exception", callbackUid)
        }
    }

    private fun setRequestedOrientation(orientation: String, callbackUid: String) {
        try {
            // Matching is exact and case-sensitive, so "Portrait" goes to the failure reply.
            activity.requestedOrientation = if (orientation == "portrait") {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } else if (orientation == "landscape") {
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            } else {
                throw Exception("Unrecognized orientation '$orientation'")
            }
            sendSuccess(Action.SET_REQUESTED_ORIENTATION, null, callbackUid)
        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
            sendFailure(Action.SET_REQUESTED_ORIENTATION, e.message ?: "Unhandled exception", callbackUid)
        }
    }

    override fun handleAction(action: Action, data: String?, callbackUid: String?) {
        when (action) {
            Action.KEEP_AWAKE -> activity.keepAwake()
            Action.ENTER_IMMERSIVE -> activity.immersiveMode()
            // Brightness and orientation need non-null data and callbackUid; a !! on null or a
            // non-numeric toFloat throws here, outside the try blocks that send replies.
            Action.SET_BRIGHTNESS -> setBrightness(data!!.toFloat(), callbackUid!!)
            Action.SET_REQUESTED_ORIENTATION -> setRequestedOrientation(data!!, callbackUid!!)
        }
    }

    companion object {
        const val TAG = "Display"
    }
}
