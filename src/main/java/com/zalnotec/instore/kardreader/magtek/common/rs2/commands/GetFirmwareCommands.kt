/*
 * Sends a firmware image, encoded as base64, with a device's KSN, key ID, serial number and type
 * in a SOAP request, and turns the reply into three ordered lists of firmware commands. The class
 * supplies the endpoint, SOAP action, XML template and request path to the Rs2Command base.
 * buildRequest fills fields under that path, and packageResponse wraps the parsed reply in
 * Commands.
 */
package com.zalnotec.instore.kardreader.magtek.common.rs2.commands

import com.zalnotec.instore.kardreader.magtek.common.rs2.Rs2Command
import com.zalnotec.instore.kardreader.magtek.common.rs2.commands.errors.ValidationError
import com.zalnotec.instore.kardreader.magtek.common.rs2.commands.model.response.FirmwareCommand
import com.zalnotec.instore.kardreader.model.message.CardReaderDevice
import com.zalnotec.instore.util.encodeToBase64String
import com.zalnotec.instore.util.result.Result
import com.zalnotec.instore.util.xml.XmlDocument
import com.zalnotec.instore.util.xml.asSequence
import java.io.InputStream
import javax.xml.parsers.DocumentBuilder
import org.w3c.dom.NodeList

/**
 * The image stream is read to its end in buildRequest, so a second build on the same instance
 * would read no further bytes from it.
 */
data class GetFirmwareCommands(
    val image: InputStream,
    val ksn: String,
    val keyId: String,
    val serialNumber: String,
    val deviceType: CardReaderDevice,
    val parser: DocumentBuilder? = null,
) : Rs2Command<GetFirmwareCommands.Commands>(parser) {
    override val uri = "https://rsgw.magensa.net/SCRAv2.svc"
    override val soapAction = "http://www.magensa.net/RemoteServices/v2/ISCRAv2/GetFirmwareCommands"

    override fun buildRequest(request: XmlDocument): XmlDocument {
        return request.apply {
            // Only these five fields are set. Authentication, BillingLabel, CustomerTransactionID
            // and AdditionalRequestData keep whatever the template holds, and element order comes
            // from the template, not from this call.
            setAll(
                "$xpathBase/rem:Firmware" to image.readBytes().encodeToBase64String(),
                "$xpathBase/rem:DeviceType" to deviceType.toDeviceType(),
                "$xpathBase/rem:KSN" to ksn,
                "$xpathBase/rem:SerialNumber" to serialNumber,
                "$xpathBase/rem:KeyID" to keyId
            )
        }
    }

    /**
     * This never yields an error. A reply with none of the expected elements gives three empty
     * lists.
     */
    override fun packageResponse(response: XmlDocument): Result<Commands, ValidationError> = Result.Ok(Commands(response))

    override val xpathBase = "//v2:GetFirmwareCommands/v2:request"
    /**
     * Most template lines start at column zero, so trimIndent finds no common indent to strip.
     */
    override val template = """<?xml version="1.0"?>
<soapenv:Envelope xmlns:soapenv="http://schemas.xmlsoap.org/soap/envelope/" xmlns:v2="http://www.magensa.net/RemoteServices/v2/" xmlns:rem="http://schemas.datacontract.org/2004/07/RemoteServicesv2.Core" xmlns:sys="http://schemas.datacontract.org/2004/07/System.Collections.Generic">
  <soapenv:Header/>
  <soapenv:Body>
    <v2:GetFirmwareCommands>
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
        <rem:Firmware/>
        <rem:KSN/>
        <rem:KeyID/>
        <rem:SerialNumber/>
      </v2:request>
    </v2:GetFirmwareCommands>
  </soapenv:Body>
</soapenv:Envelope>""".trimIndent()

    data class Commands(
        val preloadCommands: List<FirmwareCommand>,
        val commands: List<FirmwareCommand>,
        val postloadCommands: List<FirmwareCommand>
    ) {
        // Each list keeps document order. For example, two preload entries, three command strings
        // and no postload entries give lists of sizes 2, 3 and 0.
        constructor(doc: XmlDocument) : this(
            doc.xpath<NodeList>("//a:PreloadCommands/a:FirmwareCommand")
                .asSequence()
                .map { FirmwareCommand(doc, it) }
                .toList(),
            // Plain command strings come without a MAC
            doc.xpath<NodeList>("//a:Commands/b:string")
                .asSequence()
                .map { FirmwareCommand("NOMAC", it.textContent) }
                .toList(),
            doc.xpath<NodeList>("//a:PostloadCommands/a:FirmwareCommand")
                .asSequence()
                .map { FirmwareCommand(doc, it) }
                .toList()
        )
    }
}
