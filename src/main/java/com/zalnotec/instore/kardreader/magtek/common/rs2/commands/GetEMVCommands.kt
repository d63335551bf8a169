/*
 * Builds a SOAP request for the remote GetEMVCommands service and turns its reply into three lists
 * of device commands. buildRequest fills the fixed template with the command type, key data,
 * serial number and device type, then embeds the caller's XML payload as CDATA. packageResponse
 * hands the reply to EMVCommands.create. That method parses the preload, main and postload command
 * nodes separately and returns one error if any list fails. The payload stream is read to its end
 * while building the request, so a second build from the same instance would find it already
 * consumed.
 */
package com.zalnotec.instore.kardreader.magtek.common.rs2.commands

import com.zalnotec.instore.kardreader.magtek.common.rs2.Rs2Command
import com.zalnotec.instore.kardreader.magtek.common.rs2.commands.errors.BadTemplateException
import com.zalnotec.instore.kardreader.magtek.common.rs2.commands.errors.ValidationError
import com.zalnotec.instore.kardreader.magtek.common.rs2.commands.model.request.EmvCommandType
import com.zalnotec.instore.kardreader.magtek.common.rs2.commands.model.response.DeviceCommand
import com.zalnotec.instore.kardreader.model.message.CardReaderDevice
import com.zalnotec.instore.util.lang.takeUpTo
import com.zalnotec.instore.util.result.Result
import com.zalnotec.instore.util.xml.XmlDocument
import com.zalnotec.instore.util.xml.asSequence
import java.io.InputStream
import java.io.InputStreamReader
import javax.xml.parsers.DocumentBuilder
import kotlin.io.readText
import org.w3c.dom.Node
import org.w3c.dom.NodeList

/**
 * Requests the device commands for an EMV transaction from the RS2 GetEMVCommands service.
 * The XML payload is sent as CDATA in the request's XMLString element.
 * */
data class GetEMVCommands(
  val commandType: EmvCommandType,
  val ksn: String,
  val keyName: String,
  val serialNumber: String,
  val deviceType: CardReaderDevice,
  val xmlPayload: InputStream,
  val parser: DocumentBuilder? = null
) : Rs2Command<GetEMVCommands.EMVCommands>(parser) {

  override val uri = "https://rsgw.magensa.net/EMV.svc"
  override val soapAction = "http://www.magensa.net/RemoteServices/v2/IEMV/GetEMVCommands"
  /**
   * Every path set in buildRequest is relative to this request element, so it must match the
   * request element in the template.
   */
  override val xpathBase = "//v2:GetEMVCommands/v2:request"

  /**
   * Authentication, BillingLabel, CustomerTransactionID and AdditionalRequestData are left as
   * empty elements by this class.
   */
  override val template =
    """<?xml version="1.0"?>
<soapenv:Envelope xmlns:soapenv="http://schemas.xmlsoap.org/soap/envelope/" xmlns:v2="http://www.magensa.net/RemoteServices/v2/" xmlns:rem="http://schemas.datacontract.org/2004/07/RemoteServicesv2.Core" xmlns:sys="http://schemas.datacontract.org/2004/07/System.Collections.Generic">
  <soapenv:Header/>
  <soapenv:Body>
    <v2:GetEMVCommands>
      <v2:request>
        <rem:Authentication>
          <rem:CustomerCode/>
          <rem:Password/>
          <rem:Username/>
        </rem:Authentication>
        <rem:BillingLabel/>
        <rem:CustomerTransactionID/>
        <rem:AdditionalRequestData>
          <sys:KeyValuePairOfstringstring>
            <sys:key/>
            <sys:value/>
          </sys:KeyValuePairOfstringstring>
        </rem:AdditionalRequestData>
        <rem:DeviceType/>
        <rem:EMVCommandType/>
        <rem:KSN/>
        <rem:KeyName/>
        <rem:SerialNumber/>
        <rem:XMLString/>
      </v2:request>
    </v2:GetEMVCommands>
  </soapenv:Body>
</soapenv:Envelope>"""

  override fun buildRequest(request: XmlDocument): XmlDocument {

    request.setAll(
      "${xpathBase}/rem:EMVCommandType" to commandType.value,
      "${xpathBase}/rem:KSN" to ksn,
      "${xpathBase}/rem:KeyName" to keyName,
      "${xpathBase}/rem:SerialNumber" to serialNumber,
      "${xpathBase}/rem:DeviceType" to deviceType.toDeviceType(),
    )

    // The payload is decoded as UTF-8 and placed as CDATA, so its markup is carried as text
    // instead of being escaped or parsed into the envelope.
    request.setCDATA("${xpathBase}/rem:XMLString", InputStreamReader(xmlPayload, Charsets.UTF_8).readText())


    return request
  }

  override fun packageResponse(response: XmlDocument): Result<EMVCommands, ValidationError> = EMVCommands.create(response)

  /**
   * Throws BadTemplateException unless the path matches exactly one node, then appends the CDATA
   * section after any existing children and returns the appended node.
   */
  private fun XmlDocument.setCDATA(path: String, cdata: String): Node = this
    .xpath<NodeList>(path)
    .also { if (it.length != 1) throw BadTemplateException(path) }
    .item(0)
    .appendChild(this.createCDATASection(cdata))


  data class EMVCommands(
    val preloadCommands: List<DeviceCommand>,
    val commands: List<DeviceCommand>,
    val postloadCommands: List<DeviceCommand>
  ) {
    companion object {

      fun create(doc: XmlDocument): Result<EMVCommands, ValidationError> {
        // The paths match these elements anywhere in the reply; a section with no Command nodes
        // yields an empty list, not an error.
        val preload = buildList(doc, "//a:PreloadCommands/a:Command")
        val commands = buildList(doc, "//a:Commands/a:Command")
        val postload = buildList(doc, "//a:PostloadCommands/a:Command")


        // When getFirstError returns an error it becomes the result; otherwise all three lists are
        // unwrapped as Ok values.
        return Result
          .getFirstError(preload, commands, postload)
          ?.let { Result.Error(it) }
          ?: Result.Ok(
            EMVCommands(
              preloadCommands = preload.getOrNull()!!,
              commands = commands.getOrNull()!!,
              postloadCommands = postload.getOrNull()!!
            )
          )
      }

      // Parses the matching nodes, stopping at the first one that fails to parse.
      private fun buildList(doc: XmlDocument, xpathExpr: String): Result<List<DeviceCommand>, ValidationError> {
        val nodes = doc.xpath<NodeList>(xpathExpr)

        val commands = nodes
          .asSequence()
          .map { DeviceCommand.create(doc, it) }
          .takeUpTo { it is Result.Error }
          .toList()

        // Only the last collected element is checked for an error, so an error earlier in the list
        // would go unnoticed. For nodes [ok, bad, ok] the list ends at bad and its error is
        // returned. With no nodes, lastOrNull gives null and the result is Ok(emptyList()).
        val error = commands
          .lastOrNull()
          .let { it as? Result.Error<DeviceCommand, ValidationError> }

        return if (error != null) Result.Error(error.error)
        else Result.Ok(
          commands.map { it.getOrNull()!! } // all commands were already validated
        )
      }
    }
  }
}
