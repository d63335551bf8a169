/*
 * Defines a SOAP command that requests the key list from the remote service and turns the reply
 * into Key records. The overridden properties give the endpoint, the SOAP action, the request
 * template and the XPath of its request element. buildRequest returns the request document
 * unchanged, and packageResponse maps each a:Key node under a:Keys to one Key.
 */
package com.zalnotec.instore.kardreader.magtek.common.rs2.commands

import com.zalnotec.instore.kardreader.magtek.common.rs2.Rs2Command
import com.zalnotec.instore.kardreader.magtek.common.rs2.commands.errors.ValidationError
import com.zalnotec.instore.util.result.Result
import com.zalnotec.instore.util.xml.XmlDocument
import com.zalnotec.instore.util.xml.asSequence

import javax.xml.parsers.DocumentBuilder
import javax.xml.xpath.XPathConstants

import org.w3c.dom.Node
import org.w3c.dom.NodeList

data class GetKeyList(val parser: DocumentBuilder? = null) : Rs2Command<List<GetKeyList.Key>>(parser) {
    data class Key(val id: String, val description: String, val serial: String, val name: String, val slotNamePrefix: String) {
        /**
         * Reads each field from a child element of keyNode using a relative XPath; note that the
         * KSI element fills serial.
         */
        constructor(doc: XmlDocument, keyNode: Node) : this(
            evaluateText(doc, keyNode, "a:ID/text()"),
            evaluateText(doc, keyNode, "a:Description/text()"),
            evaluateText(doc, keyNode, "a:KSI/text()"),
            evaluateText(doc, keyNode, "a:KeyName/text()"),
            evaluateText(doc, keyNode, "a:KeySlotNamePrefix/text()"))

        companion object {
            // A null result from evaluate becomes an empty string, so each Key field is non-null
            // even when its element is absent.
            private fun evaluateText(doc: XmlDocument, keyNode: Node, expr: String): String =
                    doc.compile(expr).evaluate(keyNode) ?: ""
        }
    }

    override val uri: String = "https://rsgw.magensa.net/SCRAv2.svc"
    override val soapAction: String = "http://www.magensa.net/RemoteServices/v2/ISCRAv2/GetKeyList"
    override val xpathBase: String = "//v2:GetKeyList/v2:request"
    override val template: String =
"""<?xml version="1.0"?>
<soapenv:Envelope xmlns:soapenv="http://schemas.xmlsoap.org/soap/envelope/" xmlns:v2="http://www.magensa.net/RemoteServices/v2/" xmlns:rem="http://schemas.datacontract.org/2004/07/RemoteServicesv2.Core">
  <soapenv:Header/>
  <soapenv:Body>
    <v2:GetKeyList>
      <v2:request>
        <rem:Authentication>
          <rem:CustomerCode/>
          <rem:Password/>
          <rem:Username/>
        </rem:Authentication>
        <rem:BillingLabel/>
        <rem:CustomerTransactionID/>
      </v2:request>
    </v2:GetKeyList>
  </soapenv:Body>
</soapenv:Envelope>"""

    /**
     * Adds nothing to the filled template; the document is sent as given.
     */
    override fun buildRequest(request: XmlDocument) = request

    override fun packageResponse(response: XmlDocument): Result<List<Key>, ValidationError> {
        // A missing node set is treated as an empty list
        val keyNodes: NodeList = (response.compile("//a:Keys/a:Key").evaluate(response, XPathConstants.NODESET)
                as NodeList?) ?: object : NodeList {
                    // With length zero this stub gives an empty sequence, so the method returns Ok
                    // with no keys.
                    override fun item(index: Int): Node? = null
                    override fun getLength(): Int = 0
                }
        // Keys come out in the order the node list returns them, one Key per node.
        val keys = keyNodes.asSequence().map { Key(response, it) }.toList()
        return Result.Ok(keys)
    }
}
