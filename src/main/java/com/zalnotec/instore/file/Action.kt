/*
 * Enumerates the file operations as one serializable set of named constants.
 */
package com.zalnotec.instore.file

import kotlinx.serialization.Serializable

/**
 * Constants serialize by name, so renaming one changes its encoded value.
 */
@Serializable
enum class Action {
    GET_FILES,
    GET_FULL_PATH,
    WRITE_TO_FILE,
    WRITE_TO_CHUNKED_FILE,
    WRITE_BYTES_TO_FILE,
    READ_FILE,
    READ_FILE_COMPRESSED,
    REMOVE_FILE,
}
