/*
 * Serializable enum of action identifiers; kotlinx.serialization encodes each constant by its name
 * by default.
 */
package com.zalnotec.instore.kardreader

import kotlinx.serialization.Serializable

/**
 * Renaming a constant changes its encoded form, so values encoded under the old name no longer
 * decode.
 */
@Serializable
enum class Action {
  INITIALIZE,
  REGISTER_PLUGIN_ERROR_CALLBACK,
  REQUEST_REBOOT_CALLBACK,
  TRANSACTION_STATUS_CALLBACK,
  STATUS_UPDATED_CALLBACK,
  REINITIALIZED_CALLBACK,
  RESET_DEVICE,
  START_TRANSACTION,
  CANCEL_TRANSACTION,
  GET_STATUS,
  SWIPE_CALLBACK,
  REQUIRE_DIP,
  DIP_CARD_REMOVED,
  DIP_TIMEOUT,
  DIP_START_READ_CALLBACK,
  DIP_READ_CALLBACK,
  DIP_FALLBACK_TO_SWIPE,
  NFC_START_READ_CALLBACK,
  NFC_READ_CALLBACK
}
