/*
 * Serializable argument carrying a directory name as a plain string.
 */
package com.zalnotec.instore.file.model

import kotlinx.serialization.Serializable

@Serializable
data class GetFilesArgs(val directory: String)
