/*
 * Defines a SOAP command that asks for a list of firmware and turns the reply into firmware
 * records. The request template is sent without changes, and each Firmware element in the reply
 * becomes one FirmwareInfo, whose fields are read as child-element text relative to that element.
 */
package com.zalnotec.instore.kardreader.magtek.common.rs2.commands

import com.zalnotec.instore.kardreader.magtek.common.rs2.Rs2Command
import com.zalnotec.instore.kardreader.magtek.common.rs2.commands.errors.ValidationError
import com.zalnotec.instore.kardreader.magtek.common.rs2.commands.model.response.BaseFirmwareInfo
import com.zalnotec.instore.util.result.Result
import com.zalnotec.instore.util.xml.XmlDocument
import com.zalnotec.instore.util.xml.asSequence

import javax.xml.parsers.DocumentBuilder

import org.w3c.dom.Node
import org.w3c.dom.NodeList

data class GetFirmwareList(
    val parser: DocumentBuilder? = null
) : Rs2Command<List<GetFirmwareList.FirmwareInfo>>(parser) {
    override val uri = "https://rsgw.magensa.net/SCRAv2.svc"
    override val soapAction = "http://www.magensa.net/RemoteServices/v2/ISCRAv2/GetFirmwareList"
    /**
     * The Authentication children and the optional fields are left empty in the template, so any
     * values have to be filled in elsewhere before sending.
     */
    override val template = """
<?xml version="1.0"?>
<soapenv:Envelope xmlns:soapenv="http://schemas.xmlsoap.org/soap/envelope/" xmlns:v2="http://www.magensa.net/RemoteServices/v2/" xmlns:rem="http://schemas.datacontract.org/2004/07/RemoteServicesv2.Core">
  <soapenv:Header/>
  <soapenv:Body>
    <v2:GetFirmwareList>
      <v2:request>
        <rem:Authentication>
          <rem:CustomerCode/>
          <rem:Password/>
          <rem:Username/>
        </rem:Authentication>
        <!--Optional:-->
        <rem:BillingLabel/>
        <!--Optional:-->
        <rem:CustomerTransactionID/>
        <!--Optional:-->
        <rem:FirmwareType/>
      </v2:request>
    </v2:GetFirmwareList>
  </soapenv:Body>
</soapenv:Envelope>
""".trimIndent()
    override val xpathBase = "//v2:GetFirmwareList/v2:request"

    /**
     * No transforms required.
     */
    override fun buildRequest(request: XmlDocument) = request

    /**
     * The result is always Ok. If no a:Firmwares/a:Firmware nodes match, the list is empty, and
     * each match gives one FirmwareInfo in document order.
     */
    override fun packageResponse(
        response: XmlDocument
    ): Result<List<FirmwareInfo>, ValidationError> {
        return Result.Ok(
            response<NodeList>("//a:Firmwares/a:Firmware")
                .asSequence()
                .map { FirmwareInfo(response, it) }
                .toList()
        )
    }

    data class FirmwareInfo(
        override val dateCreated: String,
        override val dateModified: String,
        override val description: String,
        override val id: String,
        override val name: String,
        override val partNumber: String,
        override val targetId: String,
        override val type: String,
        override val version: String
    ) : BaseFirmwareInfo() {
        /**
         * The values are passed by position and are all Strings, so they must follow the primary
         * constructor's parameter order. If two are swapped, the code still compiles but the
         * fields get the wrong values.
         */
        constructor(doc: XmlDocument, infoNode: Node) : this(
            doc("a:DateCreated/text()", infoNode),
            doc("a:DateModified/text()", infoNode),
            doc("a:Description/text()", infoNode),
            doc("a:ID/text()", infoNode),
            doc("a:Name/text()", infoNode),
            doc("a:PartNumber/text()", infoNode),
            doc("a:TargetID/text()", infoNode),
            doc("a:Type/text()", infoNode),
            doc("a:Version/text()", infoNode)
        )
    }
}
