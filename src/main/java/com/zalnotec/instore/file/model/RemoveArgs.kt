/*
 * Serializable pair of a directory name and a file name, both strings.
 */
package com.zalnotec.instore.file.model

import kotlinx.serialization.Serializable

@Serializable
data class RemoveArgs(
  val directory: String,
  val fileName: String
)
