/*
 * Serializable value holding six non-null strings; decoding fails if any field is absent.
 */
package com.zalnotec.instore.metadata.model

import kotlinx.serialization.Serializable

@Serializable
data class WebappMetadata (
    val appVersion: String,
    val hardwareId: String,
    val release: String,
    val softwareId: String,
    val webappEnvironment: String,
    val webappVersion: String,
)
