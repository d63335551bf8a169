/*
 * Bundles a directory, file name and raw byte payload as one kotlinx-serializable value.
 */
package com.zalnotec.instore.file.model

import kotlinx.serialization.Serializable

@Serializable
data class WriteBytesArgs(val directory: String, val fileName: String, val data: ByteArray)
