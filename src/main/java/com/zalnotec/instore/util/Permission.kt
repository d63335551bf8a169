/*
 * Maps each permission the app asks for to its Android manifest string.
 */
package com.zalnotec.instore.util

import android.Manifest

enum class Permission(val value: String) {
    ACCESS_COARSE_LOCATION(Manifest.permission.ACCESS_COARSE_LOCATION),
}
