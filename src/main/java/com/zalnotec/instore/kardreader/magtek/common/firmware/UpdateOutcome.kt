/*
 * Outcomes an update call can report when it does not fail.
 */
package com.zalnotec.instore.kardreader.magtek.common.firmware

enum class UpdateOutcome {

    SUCCESS,
    NOTHING_TO_DO,
    REBOOT_AND_RETRY,
}
