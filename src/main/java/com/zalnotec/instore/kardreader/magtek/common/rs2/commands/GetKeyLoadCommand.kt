/*
 * Builds a SOAP request asking a remote key-load service for device commands, and turns the reply
 * into a list of DeviceCommand. The optional parser is passed to Rs2Command. buildRequest writes
 * the KSN, UpdateToken and KeyID values into the template under xpathBase. packageResponse
 * converts each Command node of the response in order and stops at the first failure.
 */
package com.zalnotec.instore.kardreader.magtek.common.rs2.commands

import com.zalnotec.instore.kardreader.magtek.common.rs2.Rs2Command
import com.zalnotec.instore.kardreader.magtek.common.rs2.commands.errors.ValidationError
import com.zalnotec.instore.kardreader.magtek.common.rs2.commands.model.response.DeviceCommand
import com.zalnotec.instore.util.lang.takeUpTo
import com.zalnotec.instore.util.result.Result
import com.zalnotec.instore.util.xml.XmlDocument
import com.zalnotec.instore.util.xml.asSequence

import javax.xml.parsers.DocumentBuilder

import org.w3c.dom.NodeList

data class GetKeyLoadCommand(
        val ksn: String,
        val keyId: String,
        val updateToken: String,
        val parser: DocumentBuilder? = null
): Rs2Command<List<DeviceCommand>>(parser) {
    override val uri = "https://rsgw.magensa.net/SCRAv2.svc"
    override val soapAction = "http://www.magensa.net/RemoteServices/v2/ISCRAv2/GetKeyLoadCommand"
    /**
     * Prefix for each path set in buildRequest; it must match the v2:GetKeyLoadCommand/v2:request
     * elements of template.
     */
    override val xpathBase = "//v2:GetKeyLoadCommand/v2:request"
    override val template: String = """<?xml version="1.0"?>
<soapenv:Envelope xmlns:soapenv="http://schemas.xmlsoap.org/soap/envelope/" xmlns:v2="http://www.magensa.net/RemoteServices/v2/" xmlns:rem="http://schemas.datacontract.org/2004/07/RemoteServicesv2.Core">
  <soapenv:Header/>
  <soapenv:Body>
    <v2:GetKeyLoadCommand>
      <v2:request>
        <rem:Authentication>
          <rem:CustomerCode/>
          <rem:Password/>
          <rem:Username/>
        </rem:Authentication>
        <rem:BillingLabel/>
        <rem:CustomerTransactionID/>
        <rem:KSN/>
        <rem:KeyID/>
        <rem:UpdateToken/>
      </v2:request>
    </v2:GetKeyLoadCommand>
  </soapenv:Body>
</soapenv:Envelope>"""

    /**
     * Sets only these three elements and returns the same document it received; the
     * authentication, billing and transaction ID elements are not touched here.
     */
    override fun buildRequest(request: XmlDocument, ): XmlDocument {
        request.setAll(
                "$xpathBase/rem:KSN" to ksn,
                "$xpathBase/rem:UpdateToken" to updateToken,
                "$xpathBase/rem:KeyID" to keyId
        )
        return request
    }

    override fun packageResponse(response: XmlDocument): Result<List<DeviceCommand>, ValidationError> {
        val xpathExpr = "//a:Commands/a:Command"
        val res = response.xpath<NodeList>(xpathExpr)

        // Stops after the first failed command, which is then the last element
        val processedNodes = res.asSequence()
                .map { DeviceCommand.create(response, it) }
                .takeUpTo { it is Result.Error }
                .toList()

        // If the sequence stopped early, its last element is the error; with no Command nodes this
        // is null, giving an empty Ok list.
        val maybeError = processedNodes.lastOrNull()
        return if (maybeError is Result.Error) {
            Result.Error(maybeError.error)
        } else {
            // No element is an Error here, which the non-null assertion relies on; three Ok
            // commands give a list of three.
            Result.Ok(processedNodes.map { it.getOrNull()!! })
        }
    }
}
