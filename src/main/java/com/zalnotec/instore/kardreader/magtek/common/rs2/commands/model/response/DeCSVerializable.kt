/*
 * Parses a CSV string back into a CSVerializable value of type C.
 */
package com.zalnotec.instore.kardreader.magtek.common.rs2.commands.model.response

interface DeCSVerializable<C: CSVerializable> {
    fun fromCsv(value: String): C
}
