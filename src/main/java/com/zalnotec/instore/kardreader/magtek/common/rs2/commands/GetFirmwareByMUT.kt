/*
 * GetFirmwareByMUT fills the firmware ID, KSN and update token into a SOAP request template and
 * turns the response document into a FirmwareInfo. buildRequest writes values at XPath locations
 * under xpathBase. packageResponse hands the whole response, plus any localUpdate list, to a
 * FirmwareInfo constructor that reads each field by XPath under a:Firmware. Preload and postload
 * commands come from FirmwareCommand nodes. The main commands come from localUpdate when it is
 * given, otherwise from splitting the firmware file text into lines.
 */
package com.zalnotec.instore.kardreader.magtek.common.rs2.commands

import com.zalnotec.instore.kardreader.magtek.common.rs2.Rs2Command
import com.zalnotec.instore.kardreader.magtek.common.rs2.commands.errors.ValidationError
import com.zalnotec.instore.kardreader.magtek.common.rs2.commands.model.response.BaseFirmwareInfo
import com.zalnotec.instore.kardreader.magtek.common.rs2.commands.model.response.FirmwareCommand
import com.zalnotec.instore.util.result.Result
import com.zalnotec.instore.util.xml.XmlDocument
import com.zalnotec.instore.util.xml.asSequence

import javax.xml.parsers.DocumentBuilder

import org.w3c.dom.NodeList

/**
 * Gets the firmware for a specified device (as identified by firmware ID, KSN and update token).
 * When [localUpdate] is specified, its commands are used instead of the ones parsed from the
 * firmware file in the response.
 */
data class GetFirmwareByMUT(
    val firmwareId: String,
    val ksn: String,
    val updateToken: String,
    val localUpdate: List<FirmwareCommand>? = null,
    val parser: DocumentBuilder? = null
) : Rs2Command<GetFirmwareByMUT.FirmwareInfo>(parser) {
    override val uri: String = "https://rsgw.magensa.net/SCRAv2.svc"
    override val soapAction: String = "http://www.magensa.net/RemoteServices/v2/ISCRAv2/GetFirmwareByMUT"
    /**
     * xpathBase names the request element inside template, and the paths in buildRequest are built
     * from it, so its prefixes and element names must match the template exactly.
     */
    override val xpathBase: String = "//v2:GetFirmwareByMUT/v2:request"

    override fun buildRequest(request: XmlDocument): XmlDocument = request.apply {
        // Only the three device fields are set here; Authentication, BillingLabel and
        // CustomerTransactionID stay as the template leaves them.
        setAll(
            "$xpathBase/rem:FirmwareID" to firmwareId,
            "$xpathBase/rem:KSN" to ksn,
            "$xpathBase/rem:UpdateToken" to updateToken
        )
    }

    /**
     * The result is wrapped in Ok with no check of its own, and any non-null localUpdate replaces
     * the commands parsed from the file.
     */
    override fun packageResponse(response: XmlDocument): Result<FirmwareInfo, ValidationError> =
            Result.Ok(FirmwareInfo(response, localUpdate))

    /**
     * The secondary constructor evaluates buildCommands only when localUpdate is null, because the
     * elvis operator skips its right side.
     */
    data class FirmwareInfo(
        override val dateCreated: String,
        override val dateModified: String,
        override val description: String,
        override val id: String,
        override val name: String,
        override val partNumber: String,
        val preloadCommands: List<FirmwareCommand>,
        val commands: List<FirmwareCommand>,
        val postloadCommands: List<FirmwareCommand>,
        override val targetId: String,
        override val type: String,
        override val version: String
    ) : BaseFirmwareInfo() {
        // The results are the same as BaseFirmwareInfo but include the commands for installation

        constructor(doc: XmlDocument, localUpdate: List<FirmwareCommand>? = null) : this(
            doc.xpath("//a:Firmware/a:DateCreated/text()"),
            doc.xpath("//a:Firmware/a:DateModified/text()"),
            doc.xpath("//a:Firmware/a:Description/text()"),
            doc.xpath("//a:Firmware/a:ID/text()"),
            doc.xpath("//a:Firmware/a:Name/text()"),
            doc.xpath("//a:Firmware/a:PartNumber/text()"),
            buildList(doc, "//a:Firmware/a:PreloadCommands/a:FirmwareCommand"),
            localUpdate ?: buildCommands(doc.xpath("//a:Firmware/a:File/text()")),
            buildList(doc, "//a:Firmware/a:PostloadCommands/a:FirmwareCommand"),
            doc.xpath("//a:Firmware/a:TargetID/text()"),
            doc.xpath("//a:Firmware/a:Type/text()"),
            doc.xpath("//a:Firmware/a:Version/text()")
        )

        // In buildCommands, trimEnd stops a trailing line break from producing an empty last
        // command: "A\r\nB\r\n" becomes "A\r\nB", which splits to ["A", "B"]. An empty file still
        // splits to [""], so parseFrom is called once with an empty string.
        companion object {
            // Builds a command from each node matched by the expression.
            private fun buildList(doc: XmlDocument, xpathExpr: String) = doc.xpath<NodeList>(xpathExpr)
                .asSequence()
                .map { FirmwareCommand(doc, it) }
                .toList()

            // The firmware file holds one command per CRLF-separated line.
            private fun buildCommands(commandsFile: String) =
                    commandsFile.trimEnd().split("\r\n").map { FirmwareCommand.parseFrom(it) }
        }
    }

    /**
     * trimIndent only drops the first and last blank lines here, because the declaration line has
     * no indent, so the string begins with the XML declaration.
     */
    override val template = """
<?xml version="1.0"?>
<soapenv:Envelope xmlns:soapenv="http://schemas.xmlsoap.org/soap/envelope/" xmlns:v2="http://www.magensa.net/RemoteServices/v2/" xmlns:rem="http://schemas.datacontract.org/2004/07/RemoteServicesv2.Core">
  <soapenv:Header/>
  <soapenv:Body>
    <v2:GetFirmwareByMUT>
      <v2:request>
        <rem:Authentication>
          <rem:CustomerCode/>
          <rem:Password/>
          <rem:Username/>
        </rem:Authentication>
        <rem:BillingLabel/>
        <rem:CustomerTransactionID/>
        <rem:FirmwareID/>
        <rem:KSN/>
        <rem:UpdateToken/>
      </v2:request>
    </v2:GetFirmwareByMUT>
  </soapenv:Body>
</soapenv:Envelope>
""".trimIndent()
}
