/*
 * Lists the update kinds firmware, EMV and CAPK, each with empty constructor arguments.
 */
package com.zalnotec.instore.kardreader.magtek.common.firmware

enum class UpdateType {

    FIRMWARE(

    ),

    EMV(

    ),

    CAPK(

    ),
}
