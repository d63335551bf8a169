/*
 * Serializable argument pairing a directory name string with a file name.
 */
package com.zalnotec.instore.file.model

import kotlinx.serialization.Serializable

@Serializable
data class ReadArgs(
  val directory: String,
  val fileName: String
)
