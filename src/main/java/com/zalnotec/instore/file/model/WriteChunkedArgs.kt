/*
 * Serializable argument bundle of four strings naming a target file and its string content.
 */
package com.zalnotec.instore.file.model

import kotlinx.serialization.Serializable

@Serializable
data class WriteChunkedArgs(
  val directory: String,
  val fileName: String,
  val extension: String,
  val data: String
)
