/*
 * Builds a serializable DeviceCommand from one command node of an XML response. create reads the
 * node's CommandType text first and maps it through DeviceCommandType.byValue. Only when that
 * succeeds does it read Description, Name and Value. An unrecognised type yields a ValidationError
 * instead of a command.
 */
package com.zalnotec.instore.kardreader.magtek.common.rs2.commands.model.response

import com.zalnotec.instore.kardreader.magtek.common.rs2.commands.errors.ValidationError
import com.zalnotec.instore.util.result.Result
import com.zalnotec.instore.util.xml.XmlDocument
import kotlinx.serialization.Serializable
import org.w3c.dom.Node

@Serializable
data class DeviceCommand(
    val type: DeviceCommandType,
    val description: String,
    val name: String,
    val value: String
) {
    companion object {
        fun create(doc: XmlDocument, commandNode: Node): Result<DeviceCommand, ValidationError> {
            // A null text result becomes an empty string, which matches no DeviceCommandType and
            // so ends in the error branch.
            val cmdTypeText = doc.compile("a:CommandType/text()").evaluate(commandNode) ?: ""
            val cmdType = DeviceCommandType.byValue(cmdTypeText)
            val result = if (cmdType == null) {
                Result.Error<DeviceCommand, ValidationError>(ValidationError("Unknown command type $cmdTypeText"))
            } else {
                val description = doc.compile("a:Description/text()").evaluate(commandNode) ?: ""
                val name = doc.compile("a:Name/text()").evaluate(commandNode) ?: ""
                val value = doc.compile("a:Value/text()").evaluate(commandNode) ?: ""
                Result.Ok<DeviceCommand, ValidationError>(DeviceCommand(cmdType, description, name, value))
            }
            return result
        }
    }
}
