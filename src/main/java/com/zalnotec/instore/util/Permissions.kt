/*
 * Makes sure the app holds a runtime permission, granting it through an elevated shell when it is
 * missing. It checks first and runs pm grant for the app's own package only if needed. A failed
 * shell call, or a permission that is still missing afterwards, comes back as a SimpleError.
 */
package com.zalnotec.instore.util

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.zalnotec.instore.util.device.device
import com.zalnotec.instore.util.result.Result
import com.zalnotec.instore.util.result.SimpleError

fun ensurePermission(permission: Permission, context: Context): Result<Unit, SimpleError> {
    val status = ContextCompat.checkSelfPermission(context, permission.value)
    if (status == PackageManager.PERMISSION_GRANTED) {
        return Result.Ok()
    }

    // Not granted yet: grant it through an elevated shell, then check again.
    val pkg = context.packageName
    val result = device.executeElevated(
        "pm grant ${shellQuote(pkg)} ${permission.value}"
    )
    when (result) {
        is Result.Error -> {
            return Result.Error("Failed calling command to set permission $permission:\n${result.msg}")
        }
        else -> {
            // The shell call succeeding is not enough: success is reported only if a fresh check
            // now finds the permission granted.
            return if (ContextCompat.checkSelfPermission(context, permission.value) == PackageManager.PERMISSION_GRANTED) {
                Result.Ok()
            } else {
                Result.Error("Attempted to set permission $permission but it hasn't been granted")
            }
        }
    }
}
