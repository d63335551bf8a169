/*
 * Holds one firmware command as an operation and value pair, read either from an XML command node
 * or from a plain text line wrapped as a NOMAC operation.
 */
package com.zalnotec.instore.kardreader.magtek.common.rs2.commands.model.response

import com.zalnotec.instore.util.xml.XmlDocument
import kotlinx.serialization.Serializable
import org.w3c.dom.Node

@Serializable
data class FirmwareCommand(val operation: String, val value: String) {

    /**
     * If the XPath lookup for Operation or Value finds nothing, that field becomes an empty string
     * instead of null.
     */
    constructor(doc: XmlDocument, commandNode: Node) : this(
        operation = doc.compile("a:Operation/text()").evaluate(commandNode) ?: "",
        value = doc.compile("a:Value/text()").evaluate(commandNode) ?: ""
            )

    companion object {
        const val MAC = "MAC"
        const val NOMAC = "NOMAC"
        const val WAIT = "WAIT"
        const val DETECTDEVICE = "DETECTDEVICE"

        fun parseFrom(line: String): FirmwareCommand {
            return FirmwareCommand(operation = NOMAC, value = line)
        }
    }
}
