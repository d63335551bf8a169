/*
 * Parses text in any letter case into one of the Directory constants.
 */
package com.zalnotec.instore.file.model

import java.util.Locale

enum class Directory {
  APPLICATION,
  DATA,
  PERSISTENT;

  companion object {
    fun from(str: String): Directory {
      val upperCase = str.uppercase(Locale.ROOT)
      // Names that match no constant throw IllegalArgumentException.
      return Directory.valueOf(upperCase)
    }
  }
}
