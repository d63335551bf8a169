package com.zalnotec.instore.kardreader.magtek.common.rs2.commands.model.request

/**
 * Which EMV table a GetEMVCommands request asks for; value is the text sent.
 */
enum class EmvCommandType(val value: String) {
    EMVTags("EMVTags"),
    CAPK("CAPK"),
}
