/*
 * Bundles a directory, file name and text payload as one kotlinx-serializable value.
 */
package com.zalnotec.instore.file.model

import kotlinx.serialization.Serializable

@Serializable
data class WriteArgs(val directory: String, val fileName: String, val data: String)
