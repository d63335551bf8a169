/*
 * Maps numeric product ids to reader models and their bootloaders.
 */
package com.zalnotec.instore.kardreader.model.common

enum class ProductId(val value: Int) {
    EDYNAMO(25),
    EDYNAMO_BOOTLOADER(18),
    MDYNAMO(26),
    DYNAWAVE(30),
    DYNAWAVE_BOOTLOADER(21335);

    companion object {
        /**
         * Returns null for any id not listed.
         */
        fun byValue(value: Int) = ProductId.entries.find { it.value == value }
    }
}
