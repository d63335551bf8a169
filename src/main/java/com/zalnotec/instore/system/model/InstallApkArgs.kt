package com.zalnotec.instore.system.model

import kotlinx.serialization.Serializable

/**
 * Arguments for installing an APK file.
 */
@Serializable
data class InstallApkArgs(
    val filename: String
)
