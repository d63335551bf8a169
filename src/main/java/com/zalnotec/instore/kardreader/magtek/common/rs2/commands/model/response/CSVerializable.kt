/*
 * Contract for types that can render themselves as one CSV string.
 */
package com.zalnotec.instore.kardreader.magtek.common.rs2.commands.model.response

interface CSVerializable {
    fun toCsv(): String
}
